package com.velnorel.deviceshub.interfaces;

/**
 * Result of a communicator's connect(): a negative code is a failure.
 */
public interface ConnectResultCallback {
    void onConnectSuccess(int code, String message);

    void onConnectFail(int errorCode, String message);
}
