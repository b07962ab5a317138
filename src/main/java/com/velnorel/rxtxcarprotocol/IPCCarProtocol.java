package com.velnorel.rxtxcarprotocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxcarprotocol.base.RxTxProtocol;

/**
 * The camera car's protocol: the whole state in one frame, shaped like the camera's other command
 * frames (0xcc 0x5a 0x01, type, length, payload, check):
 * <pre>
 * 0xcc 0x5a 0x01 0x53 0x08 accelerator direction light autoCharge cameraPosition leftSpeed rightSpeed check
 * </pre>
 * The length 0x08 counts the seven payload bytes and the check. Each payload byte is signed:
 * accelerator -100..100 (forward positive), direction -100..100 (right positive), light and
 * autoCharge 0 or 1, cameraPosition -1 (down), 0 (hold) or 1 (up), the wheel speeds 1..100 (0 keeps
 * the speed the car has). The check is the XOR of every byte from 0x01 to the last payload byte.
 */
public class IPCCarProtocol extends RxTxProtocol {
    IPCCarProtocol(RxTxCommunicator rxTxCommunicator) {
        super(rxTxCommunicator);
    }

    @Override
    protected byte[] pack() {
        byte[] frame = {(byte) 0xcc, 0x5a, 0x01, 0x53, 0x08,
                (byte) Math.round(accelerator), (byte) Math.round(direction),
                (byte) (openLight ? 1 : 0), (byte) (autoCharge ? 1 : 0), (byte) cameraPositionValue,
                (byte) leftWheelSpeed, (byte) rightWheelSpeed, 0};
        for (int i = 2; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }
}
