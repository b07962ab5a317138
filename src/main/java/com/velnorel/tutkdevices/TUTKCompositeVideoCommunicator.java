/*
 * Combines a TUTK video communicator and an Anyka one that share the same device object, and picks
 * one of them as the active video source. A playback URL pins the choice to TUTK. Otherwise
 * connect opens both, and the first read where either side returns data fixes the choice,
 * preferring Anyka, and disconnects the other side. The volatile choice field is shared by
 * connect, read and isConnected, which forward to the chosen side once it is set. Disconnect
 * clears the choice again unless a playback URL is set.
 */
package com.velnorel.tutkdevices;

import com.velnorel.deviceshub.base.VideoCommunicator;

import java.nio.ByteBuffer;

/**
 * Description:
 * 同时集合anyka和tutk的实例，根据哪一方先读到数据自动选择使用哪个连接，anyka优先
 */
public class TUTKCompositeVideoCommunicator extends VideoCommunicator {
    private final TUTKVideoCommunicator tutkVideoCommunicator;
    private final AnykaVideoCommunicator anykaVideoCommunicator;
    /**
     * Null means no side has been chosen yet, in which case connect, read and isConnected act on
     * both sides.
     */
    private volatile VideoCommunicator currentVideoCommunicator;

    protected TUTKCompositeVideoCommunicator(TUTKDevices devices) {
        super(devices);
        tutkVideoCommunicator = new TUTKVideoCommunicator(devices);
        anykaVideoCommunicator = new AnykaVideoCommunicator(devices);
    }

    @Override
    public void setPlaybackUrl(String playbackUrl) {
        super.setPlaybackUrl(playbackUrl);
        tutkVideoCommunicator.setPlaybackUrl(playbackUrl);
        if (playbackUrl != null) {//如果设置了回放地址，就只用TUTK
            currentVideoCommunicator = tutkVideoCommunicator;
        }else {
            currentVideoCommunicator =null;
        }
    }

    @Override
    public void setVideoDefaultQuality(int quality) {
        super.setVideoDefaultQuality(quality);
        tutkVideoCommunicator.setVideoDefaultQuality(quality);
        anykaVideoCommunicator.setVideoDefaultQuality(quality);

    }

    @Override
    public int connectInternal() {
        return 0;
    }

    @Override
    public int disconnectInternal() {
        return 0;
    }

    @Override
    public int seek(long offsetBytes, int whence) {
        return 0;
    }

    @Override
    public int connect() {
        if (currentVideoCommunicator != null) {
            return currentVideoCommunicator.connect();
        }
        //同时连接两者，都失败才算失败
        int tutkSuccessCode = tutkVideoCommunicator.connect();
        int anykaSuccessCode = anykaVideoCommunicator.connect();
        if (anykaSuccessCode<0 && tutkSuccessCode<0)
        {
            return -1;
        }
        return 0;
    }

    @Override
    public int disconnect() {
        tutkVideoCommunicator.disconnect();
        anykaVideoCommunicator.disconnect();

        // Clearing the choice makes the next connect and read try both sides again; a playback URL
        // keeps it pinned to TUTK.
        currentVideoCommunicator = playbackUrl != null ? tutkVideoCommunicator : null;
        return 0;
    }

    @Override
    public int read(ByteBuffer byteBuffer, int length) {
        if (currentVideoCommunicator != null) {
            return currentVideoCommunicator.read(byteBuffer, length);
        }
        int readSize = tutkVideoCommunicator.read(byteBuffer, length);
        int readSizeAnyka = anykaVideoCommunicator.read(byteBuffer, length);

        //anyka优先
        if (readSizeAnyka>0)
        {
            currentVideoCommunicator = anykaVideoCommunicator;
            // The TUTK side will no longer be read either, so it is disconnected too.
            tutkVideoCommunicator.disconnect();
            return readSizeAnyka;
        }else if (readSize > 0) {
            currentVideoCommunicator = tutkVideoCommunicator;
            anykaVideoCommunicator.disconnect();
            return readSize;
        }

        return -11;//两者都未读到数据
    }

    @Override
    public int maxFrameSize() {
        // Returns the larger of the two sizes, so a buffer sized by it fits frames from either
        // side. For example, 200000 against 100000 gives 200000.
        return tutkVideoCommunicator.maxFrameSize()>anykaVideoCommunicator.maxFrameSize()?tutkVideoCommunicator.maxFrameSize():anykaVideoCommunicator.maxFrameSize();
    }

    @Override
    public boolean isConnected() {
        // Before a side is chosen, connected means either side is.
        if (currentVideoCommunicator == null) {
            return tutkVideoCommunicator.isConnected() || anykaVideoCommunicator.isConnected();
        }
        return currentVideoCommunicator.isConnected();
    }

    @Override
    public String videoStreamFormat() {
        // Returns the same format whichever side is chosen.
        return "h264";
    }

    /**
     * Returns null until read or setPlaybackUrl has chosen a side.
     */
    public VideoCommunicator getCurrentVideoCommunicator() {
        return currentVideoCommunicator;
    }
}
