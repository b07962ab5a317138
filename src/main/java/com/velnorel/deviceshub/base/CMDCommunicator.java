/*
 * Abstract command channel of one device. Each command method takes whether to wait for a reply
 * and a timeout in seconds, hands its outcome to an OnExecuteCMDResult, and returns a Cancelable
 * that calls the request off. connect reports only through the ConnectResultCallback, so set that
 * first. connectInternal and disconnectInternal return an int code directly instead.
 */
package com.velnorel.deviceshub.base;

import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

/**
 * The device's command channel. Each command reports through an OnExecuteCMDResult; a negative
 * code is a failure.
 */
public abstract class CMDCommunicator {
    /**
     * The device this channel belongs to, fixed at construction and shared with subclasses.
     */
    protected final Devices devices;
    protected ConnectResultCallback connectResultCallback;

    public CMDCommunicator(Devices devices) {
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

    /**
     * Returns its code to the caller instead of going through the ConnectResultCallback.
     */
    public abstract int connectInternal();

    public abstract int disconnectInternal();

    /**
     * Takes a callback and returns nothing, unlike the command methods below, which each return a
     * Cancelable.
     */
    public abstract void setBatteryMsgCallback(OnExecuteCMDResult batteryMsgCallback);

    /**
     * The pattern for every command below: waitRespond and timeOutSecond come first and the result
     * callback comes last.
     */
    public abstract Cancelable setVideoQuality(boolean waitRespond, int timeOutSecond, int quality, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable changePassword(boolean waitRespond, int timeOutSecond, String oldPassword, String newPassword, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getIpcamApList(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable configIpcamAp(boolean waitRespond, int timeOutSecond, String ssid, String password, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable setIpcamExitRemoteMode(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getRemoteRecordFileList(boolean waitRespond, int timeOutSecond, int fileCount, String fileNameBefore, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable deleteRemoteRecordFile(boolean waitRespond, int timeOutSecond, String fileName, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable startPlaybackStream(boolean waitRespond, int timeOutSecond, String fileName, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable setIpcamlanguage(boolean waitRespond, int timeOutSecond, int language, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable setMotionDetection(boolean waitRespond, int timeOutSecond, int detection, OnExecuteCMDResult onExecuteCMDResult);

    public abstract Cancelable getMotionDetectionStatus(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult);

    /**
     * cmdTypeObject is the reply type the communicator waits for.
     */
    public static abstract class OnExecuteCMDResult {
        /**
         * Public and writable; give it a value before passing the object to a command method, so
         * the communicator knows which reply belongs to it.
         */
        public Object cmdTypeObject;

        /**
         * response accompanies code; a negative code means the command failed.
         */
        public abstract void onResult(int code, String response);
    }
}
