/*
 * Opens a talk-back audio channel to the device and sends audio frames over it. connect first
 * makes sure the shared session exists. It then takes a free channel, asks the device through a
 * 0x350 IO control request to start audio on that channel, and starts an AV server on it.
 * sendAsync writes audio to that server. disconnect sends 0x351, stops the server and turns the
 * channel off. Two Disposables keep a start and a stop from overlapping, and isConnected becomes
 * true only after the server has started.
 */
package com.velnorel.tutkdevices;

import android.util.Log;

import com.velnorel.deviceshub.base.SpeakCommunicator;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class TUTKSpeakCommunicator extends SpeakCommunicator {
    final TUTKDevices tutkDevices;
    /**
     * avIndex is this communicator's own server index from avServStart2, not the device's client
     * index. avChannelID is the channel it runs on.
     */
    private int avIndex, avChannelID;
    volatile boolean isConnected;//真正的打开状态
    private Disposable startSpeakTask, disconnectTask;

    public TUTKSpeakCommunicator(TUTKDevices tutkDevices) {
        this.tutkDevices = tutkDevices;
    }

    @Override
    public void connect() {
        // When already connected, a teardown still in progress reports -1. Otherwise it reports
        // success with code 1.
        if (isConnected) {
            Disposable disconnectTask = this.disconnectTask;
            if (disconnectTask != null && !disconnectTask.isDisposed()) {
                if (connectResultCallback != null) {
                    connectResultCallback.onConnectFail(-1, "正在断开连接");
                }
            } else if (connectResultCallback != null) {
                connectResultCallback.onConnectSuccess(1, "已连接");
            }
            return;
        }
        // While a start is in flight, a repeated call returns without a callback, and the running
        // start reports the result.
        if (startSpeakTask != null && !startSpeakTask.isDisposed()) {
            return;
        }
        // The callback value current at this call is handed to ConnectCallbackConsumer, so
        // replacing it later does not redirect this result.
        startSpeakTask = Observable.create(new ObservableOnSubscribe<ConnectCallbackConsumer.ConnectResultBean>() {
            @Override
            public void subscribe(ObservableEmitter<ConnectCallbackConsumer.ConnectResultBean> emitter) throws Exception {
                int res = tutkDevices.IfNeedInitDevices();
                if (res < 0) {
                    emitter.onNext(new ConnectCallbackConsumer.ConnectResultBean(res, "设备初始化失败"));
                    emitter.onComplete();
                    return;
                }
                // Stops if disconnect disposed this task while initialization was blocking, and in
                // that case no result is emitted.
                if (emitter.isDisposed()) return;
                // The same free channel is sent to the device in the 0x350 request and used for
                // avServStart2, so both must use this one value; disconnect turns it off.
                avChannelID = IOTCAPIs.IOTC_Session_Get_Free_Channel(tutkDevices.getmSessionID());
                JSONObject object = new JSONObject();
                try {
                    // The TYPE value 848 equals 0x350, the command code of the request below.
                    object.put("TYPE", 848);
                    JSONObject param = new JSONObject();
                    param.put("channel", avChannelID);
                    object.put("PARAM", param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getBytes uses the platform default charset.
                byte[] jsonBytes = object.toString().getBytes();
                //首先下指令给设备，让他启动音频收发功能
                if ((res = AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 0x350, jsonBytes, jsonBytes.length)) < 0) {
                    Log.e(TAG, "set speaker failed " + res);
                    emitter.onNext(new ConnectCallbackConsumer.ConnectResultBean(res, "set speaker failed"));
                    emitter.onComplete();
                    return;
                }
                //在空闲通道上启动AV服务
                avIndex = AVAPIs.avServStart2(tutkDevices.getmSessionID(), "admin", tutkDevices.getPassword(), 60, 16, avChannelID);

                if (avIndex < 0) {
                    Log.e(TAG, "Fail...");
                    emitter.onNext(new ConnectCallbackConsumer.ConnectResultBean(avIndex, "av start failed"));
                    emitter.onComplete();
                    return;
                }
                isConnected = true;
                // On success the bean carries the non-negative result of avSendIOCtrl.
                emitter.onNext(new ConnectCallbackConsumer.ConnectResultBean(res, "success"));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConnectCallbackConsumer(connectResultCallback));
    }

    @Override
    public void sendAsync(int channel, byte[] data, int length) {
        int res = AVAPIs.avSendAudioData(avIndex, data, length, null, 0);
        if (res < 0) {
            Log.e(TAG, "sendAsync: " + res);
        }
    }

    private static final String TAG = "TUTKSpeakCommunicator";

    @Override
    public void disconnect() {
        if (startSpeakTask != null && !startSpeakTask.isDisposed())
            tutkDevices.tryInterruptInit();
        if (startSpeakTask != null) {
            startSpeakTask.dispose();
        }
        if (!isConnected) {
            return;
        }
        disconnectTask = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                // The stop request carries 8 zero bytes.
                AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 0x351, new byte[8], 8);//关闭语音通道
                AVAPIs.avServStop(avIndex);
                IOTCAPIs.IOTC_Session_Channel_OFF(tutkDevices.getmSessionID(), avChannelID);
                // Cleared last, so a connect during teardown sees the running disconnectTask and
                // reports a failure.
                isConnected = false;
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }
}
