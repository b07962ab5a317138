package com.velnorel.rxtxcarprotocol.base;

import com.velnorel.deviceshub.base.RxTxCommunicator;

/**
 * Keeps the car's state and sends it over an RxTxCommunicator.
 */
public class RxTxProtocol {
    protected final RxTxCommunicator rxTxCommunicator;

    public RxTxProtocol(RxTxCommunicator rxTxCommunicator) {
        this.rxTxCommunicator = rxTxCommunicator;
    }

    public void setAccelerator(float accelerator) {
    }

    public void setDirection(float direction) {
    }

    public void setOpenLight(boolean openLight) {
    }

    public void setAutoCharge(boolean autoCharge) {
    }

    public void setCameraPositionValue(int value) {
    }

    public void setLeftWheelSpeed(int speed) {
    }

    public void setRightWheelSpeed(int speed) {
    }

    public void notifySend() {
    }

    public void startAutomaticTimingSend(int ms) {
    }

    public void stopAutomaticTimingSend() {
    }
}
