package com.velnorel.acousticcommunicator.encoder;

public class VoicePlayer {
    public void setFreqs(int[] freqs) {
    }

    public void play(String text, int playCount, int muteInterval) {
    }

    public void stop() {
    }
}
