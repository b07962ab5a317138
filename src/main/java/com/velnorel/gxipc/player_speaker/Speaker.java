/*
 * Sends audio through a SpeakCommunicator in one of two modes: live microphone capture or a
 * decoded music file. Recording captures 8000 Hz mono 16-bit PCM on an io thread once the
 * connection succeeds, encodes it with G711.encode and sends it with code 10. Music mode sends,
 * with the same code, the chunks from a MusicDecoder resampling to 8000 Hz. Starting either mode
 * stops the other, and tryCloseCommunicator disconnects only once neither is active.
 */
package com.velnorel.gxipc.player_speaker;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velnorel.deviceshub.base.SpeakCommunicator;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class Speaker {

    final SpeakCommunicator speakCommunicator;

    public Speaker(SpeakCommunicator speakCommunicator) {
        this.speakCommunicator = speakCommunicator;
    }

    private AudioRecord mAudioRecord;
    /**
     * Minimum buffer size for the recording format; the record loop also uses it as its read size
     * and PCM array size.
     */
    private int pcmBufferSize;

    public void initAudioRecord() {
        pcmBufferSize = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                pcmBufferSize
        );
        mAudioRecord.startRecording();
    }

    public void audioRecordRelease() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    private Disposable recordTask;

    public void startRecord(OnFailCallback onFailCallback) {
        // Music and recording share the communicator, so a running decode is stopped first;
        // stopRecord then ends an earlier recording and may disconnect.
        if (musicDecoder != null) musicDecoder.stop();
        if (mAudioRecord != null) {
            stopRecord();
        }
        speakCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int code, String msg) {
                // Capture starts only after the connection succeeds, so nothing is recorded while
                // connecting.
                initAudioRecord();
                // The loop keeps its own reference: stopRecord may release and clear the field
                // while it is still reading.
                final AudioRecord audioRecord = mAudioRecord;
                recordTask = Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                        int pcmLen;
                        byte[] pcm = new byte[pcmBufferSize];
                        // Encoding halves the byte count, e.g. a 640-byte PCM buffer needs a
                        // 320-byte encoded buffer, and a read of pcmLen bytes sends pcmLen / 2 of
                        // them.
                        byte[] g711buffer = new byte[pcm.length / 2];
                        while (!emitter.isDisposed()) {
                            pcmLen = audioRecord.read(pcm, 0, pcmBufferSize);
                            // An error code: the recorder has been released.
                            if (pcmLen < 0) break;
                            G711.encode(pcm, 0, pcmLen, g711buffer);
                            speakCommunicator.sendAsync(10, g711buffer, pcmLen / 2);
                        }
                    }
                }).subscribeOn(Schedulers.io()).subscribe();
            }

            @Override
            public void onConnectFail(int code, String msg) {
                if (onFailCallback != null) onFailCallback.fail();
                audioRecordRelease();
            }
        });
        speakCommunicator.connect();
    }

    /**
     * The task is disposed first so its loop stops reading; a read still under way then fails on
     * the released recorder.
     */
    public void stopRecord() {
        if (recordTask != null) recordTask.dispose();
        audioRecordRelease();
        tryCloseCommunicator();
    }


    private MusicDecoder musicDecoder;

    public void startPlayMusic(Context context, String audioSource, OnFailCallback onPlayFailCallback) {
        // Recording is stopped without tryCloseCommunicator, so the existing connection can carry
        // the music.
        if (recordTask != null) recordTask.dispose();
        audioRecordRelease();
        if (musicDecoder != null) musicDecoder.stop();
        // The 8000 Hz target matches the recording path, and each chunk goes out with the same
        // code 10.
        musicDecoder = new MusicDecoder(context, audioSource, 8000, new MusicDecoder.PCMDataCallback() {
            @Override
            public void onPCMData(byte[] pcmData, int length) {
                speakCommunicator.sendAsync(10, pcmData, length);
            }

            @Override
            public void onError(int errorCode, String errMsg) {

            }
        });
        // The decoder starts before connect() is called rather than waiting for onConnectSuccess.
        musicDecoder.start();
        speakCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectFail(int code, String msg) {
                if (onPlayFailCallback != null) onPlayFailCallback.fail();
            }

            @Override
            public void onConnectSuccess(int code, String msg) {

            }
        });
        speakCommunicator.connect();
    }

    public void stopPlayMusic() {
        if (musicDecoder != null) musicDecoder.stop();
        tryCloseCommunicator();
    }

    /**
     * Disconnects only when neither a decode nor a recording task is still live, so stopping one
     * mode leaves the connection up for the other.
     */
    private void tryCloseCommunicator() {
        if (musicDecoder == null || !musicDecoder.isDecoding()) {
            if (recordTask == null || recordTask.isDisposed()) {
                if (speakCommunicator != null && speakCommunicator.isConnected())
                    speakCommunicator.disconnect();
            }
        }
    }

    public interface OnFailCallback {
        void fail();
    }

    /**
     * Packs each short low byte first, so the output is twice the input length: 0x1234 becomes
     * 0x34 then 0x12.
     */
    public byte[] toByteArray(short[] input) {
        int indx = 0;
        byte[] updatedData = new byte[input.length * 2];
        for (int i = 0; i < input.length; i++) {
            updatedData[indx++] = (byte) input[i];
            updatedData[indx++] = (byte) (input[i] >> 8);
        }
        return updatedData;
    }
}
