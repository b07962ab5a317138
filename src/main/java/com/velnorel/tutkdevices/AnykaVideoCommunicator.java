package com.velnorel.tutkdevices;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.deviceshub.interfaces.NothingCancel;

import java.nio.ByteBuffer;

/**
 * The direct video link to the camera's tcpIP:directConnectionVideoPort.
 */
public class AnykaVideoCommunicator extends VideoCommunicator {
    final TUTKDevices tutkDevices;

    protected AnykaVideoCommunicator(TUTKDevices tutkDevices) {
        super(tutkDevices);
        this.tutkDevices = tutkDevices;
    }

    public Cancelable switchVideoQuality(int quality, CMDCommunicator.OnExecuteCMDResult onExecuteCMDResult) {
        if (onExecuteCMDResult != null) onExecuteCMDResult.onResult(-1, "not connected");
        return new NothingCancel();
    }

    @Override
    public int read(ByteBuffer byteBuffer, int length) {
        return -1;
    }

    @Override
    public int maxFrameSize() {
        return 0;
    }

    @Override
    public int seek(long offset, int whence) {
        return 0;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public int connectInternal() {
        return -1;
    }

    @Override
    public int disconnectInternal() {
        return 0;
    }
}
