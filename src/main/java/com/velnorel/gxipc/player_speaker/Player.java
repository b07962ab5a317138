/*
 * Plays audio that arrives through an AudioCommunicator: each frame is decoded with G711.decode
 * into 16-bit PCM and written to an 8000 Hz mono AudioTrack. startPlay() recreates the track,
 * installs frame and connect callbacks, then connects. A failed connection releases the track;
 * stopPlay() also disconnects.
 */
package com.velnorel.gxipc.player_speaker;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velnorel.deviceshub.base.AudioCommunicator;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

public class Player {
    /**
     * Reused decode target for frames up to 1024 bytes, since the decoded length is twice the
     * frame length.
     */
    final byte[] recPCMBuffer = new byte[2048];
    final AudioCommunicator audioCommunicator;

    public Player(AudioCommunicator audioCommunicator) {
        this.audioCommunicator = audioCommunicator;
    }
    private AudioTrack mAudioTrack;

    public void initAudio() {
        int minBufferSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Six times the minimum buffer leaves room for several frames queued ahead of playback.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 6,
                AudioTrack.MODE_STREAM
        );
        mAudioTrack.play();
    }
    public void audioRelease() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    public void startPlay(OnPlayFailCallback onPlayFailCallback) {
        if (mAudioTrack != null) {
            // Any earlier playback is stopped and its connection dropped before a fresh track is
            // built.
            stopPlay();
        }
        initAudio();
        audioCommunicator.setOnFrameCallback(new AudioCommunicator.OnAudioFrameCallback() {
            @Override
            public void onAudioFrame(byte[] audioBuff, int audioLen) {
                if (audioBuff == null || audioLen <= 0) return;
                // Never reads past the array even if audioLen overstates it; e.g. a 1200-byte
                // frame needs 2400 PCM bytes, more than recPCMBuffer holds, so a new array is
                // used.
                int frameLen = Math.min(audioLen, audioBuff.length);
                byte[] pcmBuffer = frameLen * 2 <= recPCMBuffer.length
                        ? recPCMBuffer : new byte[frameLen * 2];
                G711.decode(audioBuff, 0, frameLen, pcmBuffer);

                try {
                    mAudioTrack.write(pcmBuffer, 0, frameLen * 2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        audioCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int code, String msg) {
            }
            @Override
            public void onConnectFail(int code, String msg) {
                if (onPlayFailCallback != null) onPlayFailCallback.fail();
                // The frame callback is cleared before the track is released and its field set to
                // null.
                audioCommunicator.setOnFrameCallback(null);
                audioRelease();
            }
        });
        audioCommunicator.connect();
    }

    public void stopPlay() {
        if (audioCommunicator != null && audioCommunicator.isConnected())
            audioCommunicator.disconnect();
        audioRelease();
    }

    public interface OnPlayFailCallback {
        void fail();
    }
}
