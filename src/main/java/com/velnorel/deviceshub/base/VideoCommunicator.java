package com.velnorel.deviceshub.base;

import java.nio.ByteBuffer;

/**
 * The device's video stream: live, or the record file set by setPlaybackUrl. read() puts one
 * frame in the buffer and returns its size, or a negative code when there is none.
 */
public abstract class VideoCommunicator {
    protected final Devices devices;
    protected String playbackUrl;
    protected int videoDefaultQuality;

    public VideoCommunicator(Devices devices) {
        this.devices = devices;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public void setVideoDefaultQuality(int quality) {
        this.videoDefaultQuality = quality;
    }

    public int connect() {
        return connectInternal();
    }

    public int disconnect() {
        return disconnectInternal();
    }

    public abstract int read(ByteBuffer byteBuffer, int length);

    public abstract int maxFrameSize();

    public int maxFPS() {
        return 30;
    }

    public abstract int seek(long offset, int whence);

    public abstract boolean isConnected();

    public String videoStreamFormat() {
        return "h264";
    }

    public abstract int connectInternal();

    public abstract int disconnectInternal();
}
