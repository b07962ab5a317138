package com.velnorel.deviceshub.base;

import java.util.HashMap;

/**
 * One device and its communicators: video, audio, commands, car control (RxTx) and speaker.
 */
public abstract class Devices {

    public abstract VideoCommunicator getVideoCommunicator();

    public abstract AudioCommunicator getAudioCommunicator();

    public abstract CMDCommunicator getCMDCommunicator();

    public abstract RxTxCommunicator getRxTxCommunicator();

    public abstract SpeakCommunicator getSpeakCommunicator();

    public abstract void release();

    public abstract boolean isRelease();

    public abstract void updateParams(String url);

    public abstract String getDevicesName();

    /**
     * Disconnects every communicator of this device.
     */
    public void close() {
        getVideoCommunicator().disconnect();
        getAudioCommunicator().disconnect();
        getCMDCommunicator().disconnect();
        getRxTxCommunicator().disconnect();
        getSpeakCommunicator().disconnect();
    }

    /**
     * The key=value pairs after "://", separated by '&'. Example: "tutk://uid=A&password=1"
     * gives {uid=A, password=1}. A pair without '=' is skipped.
     */
    public static HashMap<String, String> getParamsFormURL(String url) {
        HashMap<String, String> params = new HashMap<>();
        int start = url.indexOf("://");
        String query = start < 0 ? url : url.substring(start + 3);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    public interface ReleaseCallback {
        void onFinishRelease();
    }
}
