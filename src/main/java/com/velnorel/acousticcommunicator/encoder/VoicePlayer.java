package com.velnorel.acousticcommunicator.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velnorel.acousticcommunicator.Util;

/**
 * 播放: each hex character of the text becomes a 50 ms sine tone on its frequency of the set
 * (index = the character's value), 16-bit PCM through an AudioTrack on its own thread.
 */
public class VoicePlayer {

    private static final int SAMPLE_RATE = 44100;
    private static final int TONE_SAMPLES = SAMPLE_RATE / 20;
    private int[] freqs;
    private volatile Thread playThread;

    public void setFreqs(int[] freqs) {
        this.freqs = freqs;
    }

    /**
     * Returns at once. The text plays playCount times with muteInterval ms of silence between;
     * a later play or stop ends it after the current tone.
     */
    public void play(final String text, final int playCount, final int muteInterval) {
        final int[] f = freqs;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int bufferSize = Math.max(TONE_SAMPLES * 2, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                track.play();
                Thread self = Thread.currentThread();
                for (int n = 0; n < playCount && playThread == self; n++) {
                    if (n > 0) {
                        byte[] mute = new byte[muteInterval * SAMPLE_RATE / 1000 * 2];
                        track.write(mute, 0, mute.length);
                    }
                    for (int i = 0; i < text.length() && playThread == self; i++) {
                        byte[] pcm = tone(f[Util.hexChar2Int((byte) text.charAt(i))]);
                        track.write(pcm, 0, pcm.length);
                    }
                }
                track.stop();
                track.release();
            }
        });
        playThread.start();
    }

    public void stop() {
        playThread = null;
    }

    private static byte[] tone(int freq) {
        byte[] pcm = new byte[TONE_SAMPLES * 2];
        for (int i = 0; i < TONE_SAMPLES; i++) {
            short v = (short) (Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * 16000);
            pcm[i * 2] = (byte) v;
            pcm[i * 2 + 1] = (byte) (v >> 8);
        }
        return pcm;
    }
}
