package com.velnorel.rxtxcarprotocol.base;

import com.velnorel.deviceshub.base.RxTxCommunicator;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the car's state and sends it over an RxTxCommunicator: once on notifySend(), and every ms
 * milliseconds from startAutomaticTimingSend(ms) until stopAutomaticTimingSend(). Nothing is sent
 * while the communicator is not connected. A subclass packs the state into its frame.
 */
public abstract class RxTxProtocol {
    protected final RxTxCommunicator rxTxCommunicator;
    /** -100..100: full reverse .. full forward, and full left .. full right. */
    protected volatile float accelerator, direction;
    protected volatile boolean openLight, autoCharge;
    /** -1 moves the camera down, 1 up, 0 holds it. */
    protected volatile int cameraPositionValue;
    /** 1..100; 0 keeps the speed the car has. */
    protected volatile int leftWheelSpeed, rightWheelSpeed;
    private Disposable timingSendTask;

    public RxTxProtocol(RxTxCommunicator rxTxCommunicator) {
        this.rxTxCommunicator = rxTxCommunicator;
    }

    protected abstract byte[] pack();

    public void setAccelerator(float accelerator) {
        this.accelerator = accelerator;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setOpenLight(boolean openLight) {
        this.openLight = openLight;
    }

    public void setAutoCharge(boolean autoCharge) {
        this.autoCharge = autoCharge;
    }

    public void setCameraPositionValue(int value) {
        this.cameraPositionValue = value;
    }

    public void setLeftWheelSpeed(int speed) {
        this.leftWheelSpeed = speed;
    }

    public void setRightWheelSpeed(int speed) {
        this.rightWheelSpeed = speed;
    }

    public void notifySend() {
        if (rxTxCommunicator.isConnected()) {
            rxTxCommunicator.send(pack());
        }
    }

    /**
     * Sends on a background timer; a second start replaces the first.
     */
    public synchronized void startAutomaticTimingSend(int ms) {
        stopAutomaticTimingSend();
        timingSendTask = Observable.interval(ms, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                notifySend();
            }
        });
    }

    public synchronized void stopAutomaticTimingSend() {
        if (timingSendTask != null) {
            timingSendTask.dispose();
            timingSendTask = null;
        }
    }
}
