/*
 * Base for a device's audio channel: subclasses supply connect, disconnect and isConnected, and
 * the two callbacks set here sit in protected fields so a subclass can report how connecting went
 * and pass each audio frame on.
 */
package com.velnorel.deviceshub.base;

import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

/**
 * The device's sound: once connected, each frame goes to the OnAudioFrameCallback.
 */
public abstract class AudioCommunicator {
    /**
     * Null until set, so a subclass must check it before reporting.
     */
    protected ConnectResultCallback connectResultCallback;
    /**
     * Null until setOnFrameCallback is called.
     */
    protected OnAudioFrameCallback onAudioFrameCallback;

    public void setConnectResultCallback(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    public void setOnFrameCallback(OnAudioFrameCallback onAudioFrameCallback) {
        this.onAudioFrameCallback = onAudioFrameCallback;
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public interface OnAudioFrameCallback {
        void onAudioFrame(byte[] audioBuff, int audioLen);
    }
}
