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

    public void connect() {
        int ret = connectInternal();
        if (connectResultCallback != null) {
            if (ret < 0) connectResultCallback.onConnectFail(ret, "");
            else connectResultCallback.onConnectSuccess(ret, "");
        }
    }

    public void disconnect() {
        disconnectInternal();
    }

    public abstract boolean isConnected();

    public abstract int send(byte[] bytes);

    public abstract int interruptSend();

    public abstract int connectInternal();

    public abstract int disconnectInternal();
}
