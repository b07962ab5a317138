/*
 * Streams audio from the device on a background thread that initializes the device session, sends
 * IO-control 768 and reports that one result through ConnectCallbackConsumer on the main thread.
 * It then polls the audio buffer and passes each received frame to onAudioFrameCallback until the
 * task is disposed or the session fails, sends 769 and clears isConnect. disconnect interrupts a
 * pending initialization and disposes the task, and the dispose hook calls avSendIOCtrlExit when
 * no stream is running. isConnect is volatile because the worker thread writes it while other
 * threads read it.
 */
package com.velnorel.tutkdevices;

import android.util.Log;

import com.velnorel.deviceshub.base.AudioCommunicator;
import com.tutk.IOTC.AVAPIs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class TUTKAudioCommunicator extends AudioCommunicator {
    private static final String TAG = "TUTKAudioCommunicator";

    final TUTKDevices tutkDevices;

    volatile boolean isConnect = false;
    /**
     * Holds the task started by the latest connect call; each new connect disposes the previous
     * one before replacing it.
     */
    private Disposable receiveFrameTask;


    protected TUTKAudioCommunicator(TUTKDevices tutkDevices) {
        this.tutkDevices = tutkDevices;
    }


    @Override
    public void connect() {
        // Already streaming: report success with code 1 and keep the running task rather than
        // starting a second reader on the same session.
        if (isConnect) {
            if (connectResultCallback != null)
                connectResultCallback.onConnectSuccess(1, "连接未断开");
            return;
        }
        // A task still connecting is replaced, so disconnect always stops the running one.
        if (receiveFrameTask != null) receiveFrameTask.dispose();

        receiveFrameTask = Observable.create(new ObservableOnSubscribe<ConnectCallbackConsumer.ConnectResultBean>() {
            @Override
            public void subscribe(ObservableEmitter<ConnectCallbackConsumer.ConnectResultBean> emitter) throws Exception {
                int ret = tutkDevices.IfNeedInitDevices();
                if (ret < 0) {
                    emitter.onNext(new ConnectCallbackConsumer.ConnectResultBean(ret, "设备初始化失败"));
                    emitter.onComplete();
                    return;
                }

                // A disconnect during initialization sets the disposed flag, so setup stops here
                // without emitting any result or starting the stream.
                if (emitter.isDisposed()) return;

                // start the audio stream
                ret = AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 768, new byte[8], 8);
                if (ret < 0) {
                    Log.e(TAG, "start_ipcam_stream failed " + ret);
                    emitter.onNext(new ConnectCallbackConsumer.ConnectResultBean(ret, "start_ipcam_stream failed "));
                    emitter.onComplete();
                    return;
                }

                emitter.onNext(new ConnectCallbackConsumer.ConnectResultBean(ret, "success"));
                // Set only after the success result is emitted, so isConnected stays false for the
                // whole setup phase and the dispose hook can tell setup from streaming.
                isConnect = true;


                // Both buffers are reused for every frame, so the callback gets the same array
                // each time, must copy anything it keeps, and only the first ret bytes are valid.
                byte[] frame = new byte[1024];
                byte[] frameInfo = new byte[16];

                while (!emitter.isDisposed()) {
                    ret = AVAPIs.avCheckAudioBuf(tutkDevices.getAvIndex());
                    if (ret < 0) {
                        Log.d(TAG, Thread.currentThread().getName() + " avCheckAudioBuf() failed: " + ret);
                        break;
                    }

                    // With fewer than 3 frames buffered the loop sleeps 120 ms and polls again; an
                    // interrupt breaks out so the stop command below is still sent.
                    if (ret < 3) {
                        try {
                            Thread.sleep(120);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                            break;
                        }
                        continue;
                    }

                    int[] frmNoArray = new int[1];
                    ret = AVAPIs.avRecvAudioData(
                            tutkDevices.getAvIndex(), frame, frame.length,
                            frameInfo, frameInfo.length, frmNoArray);

                    // These three codes end the session, so the loop breaks; a lost packet or any
                    // other negative result only skips this frame.
                    if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                        Log.d(TAG, Thread.currentThread().getName() + " AV_ER_SESSION_CLOSE_BY_REMOTE");
                        break;
                    } else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                        Log.d(TAG, Thread.currentThread().getName() + " AV_ER_REMOTE_TIMEOUT_DISCONNECT");
                        break;
                    } else if (ret == AVAPIs.AV_ER_INVALID_SID) {
                        Log.d(TAG, Thread.currentThread().getName() + " Session cant be used anymore");
                        break;
                    } else if (ret == AVAPIs.AV_ER_LOSE_PACKET) {
                        Log.d(TAG, Thread.currentThread().getName() + " Audio frame losed");
                        continue;
                    } else if (ret < 0) {
                        Log.d(TAG, Thread.currentThread().getName() + " avRecvAudioData() failed: " + ret);
                        continue;
                    }

                    if (onAudioFrameCallback != null) {
                        onAudioFrameCallback.onAudioFrame(frame, ret);
                    }

                }

                // stop the audio stream
                AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 769, new byte[8], 8);

                // Cleared after the stop command so a later connect starts a fresh task.
                isConnect = false;
            }
        })
                .doOnDispose(new Action() {

                    @Override
                    public void run() throws Exception {
                        // isConnect is false while setup runs and after the loop has ended; while
                        // frames are being read it is true and the loop's own exit sends the stop
                        // command instead.
                        if (!isConnect)
                            AVAPIs.avSendIOCtrlExit(tutkDevices.getAvIndex());

                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConnectCallbackConsumer(connectResultCallback));

    }


    @Override
    public void disconnect() {
        // tryInterruptInit runs before dispose so a blocked initialization can return, and dispose
        // then makes the loop's isDisposed check end the stream.
        if (receiveFrameTask != null && !receiveFrameTask.isDisposed()) {
            tutkDevices.tryInterruptInit();
            receiveFrameTask.dispose();
        }
    }


    @Override
    public boolean isConnected() {
        return this.isConnect;
    }

}
