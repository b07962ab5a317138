/*
 * Abstract speaker channel: subclasses supply connect, disconnect, isConnected and sendAsync, and
 * report connection results through the callback held here.
 */
package com.velnorel.deviceshub.base;

import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

/**
 * The device's speaker: sound sent with sendAsync once connected.
 */
public abstract class SpeakCommunicator {
    /**
     * Null until set; subclasses must check it.
     */
    protected ConnectResultCallback connectResultCallback;

    public void setConnectResultCallback(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract void sendAsync(int channel, byte[] data, int length);
}
