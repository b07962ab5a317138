/*
 * Carries raw command bytes to the device over the AV client owned by the shared device object.
 * connect makes sure the shared session is set up on an io thread, then reports the result to the
 * callback on the main thread. send writes each byte array as one IO control message of type
 * 0x6699 on the device's AV index. disconnect interrupts sends and any pending initialization, but
 * it leaves the shared session open.
 */
package com.velnorel.tutkdevices;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.tutk.IOTC.AVAPIs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Description:
 * 启动tutk命令专用传输
 */
public class TUTKRxTxCommunicator extends RxTxCommunicator {
    final TUTKDevices tutkDevices;
    /**
     * Written on io threads and read by callers on other threads, hence volatile.
     */
    volatile boolean isConnect;

    public TUTKRxTxCommunicator(TUTKDevices tutkDevices) {
        super(tutkDevices);
        this.tutkDevices = tutkDevices;
    }

    @Override
    public int connectInternal(){return 0;}
    @Override
    public int disconnectInternal(){return 0;}
    @Override
    public void connect() {
        // An already connected call reports success at once.
        if (isConnect) {
            if (connectResultCallback != null) connectResultCallback.onConnectSuccess(0, "");
            return;
        }
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // Any result of 0 or more counts as success. The callback then receives 0 rather
                // than the actual code.
                int res = tutkDevices.IfNeedInitDevices();
                if (res >= 0) {
                    isConnect = true;
                }
                emitter.onNext(res);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer res) throws Exception {
                        if (connectResultCallback != null) {
                            if (res>=0) {
                                connectResultCallback.onConnectSuccess(0,"");
                            } else {
                                connectResultCallback.onConnectFail(res,"");
                            }
                        }
                    }
                });
    }

    @Override
    public int send(byte[] bytes) {
        // The length is taken from the array, so a null array throws NullPointerException. The AV
        // index is read fresh on each call and is -1 before initialization.
        return AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 0x6699, bytes, bytes.length);
    }

    @Override
    public int interruptSend() {
        // Interrupts a send that is blocked on the device's AV index.
        return AVAPIs.avSendIOCtrlExit(tutkDevices.getAvIndex());
    }

    @Override
    public void disconnect() {
        // Runs on an io thread and completes nothing. The flag is cleared even while the shared
        // session stays up for the other communicators.
        Observable.create(emitter -> {
            interruptSend();
            tutkDevices.tryInterruptInit();
            isConnect = false;
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    public boolean isConnected() {
        return isConnect;
    }
}
