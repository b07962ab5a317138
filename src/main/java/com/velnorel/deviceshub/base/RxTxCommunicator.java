package com.velnorel.deviceshub.base;

import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

/**
 * Raw bytes to the device, used for the car's control frames.
 */
public abstract class RxTxCommunicator {
    protected final Devices devices;
    protected ConnectResultCallback connectResultCallback;

    public RxTxCommunicator(Devices devices) {
        this.devices = devices;
    }

    public void setConnectResultCallback(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    /**
     * Reports its result to the ConnectResultCallback.
     */
    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract int send(byte[] bytes);

    public abstract int interruptSend();

    public abstract int connectInternal();

    public abstract int disconnectInternal();
}
