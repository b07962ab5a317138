/*
 * Sends IO-control commands to the device and routes their replies back to callbacks. connect
 * starts an io-thread loop that initializes the device, reports the result through
 * ConnectCallbackConsumer, then blocks in avRecvIOCtrl with a 1-second timeout and posts each
 * reply's text to the main thread, either to the battery callback or to the first pending callback
 * registered for that reply type. The command methods build a payload, mostly JSON with TYPE and
 * PARAM, and pass it to executeCMD, which registers the callback in waitReceiveResultList before
 * sending. Whichever of reply, send failure, timeout or cancel removes the callback first is the
 * one that reports. changePassword instead writes a framed binary packet over a direct TCP socket.
 */
package com.velnorel.tutkdevices;

import android.util.Log;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.deviceshub.interfaces.NothingCancel;
import com.tutk.IOTC.AVAPIs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class TUTKCMDCommunicator extends CMDCommunicator {
    private static final String TAG = "TUTKCMDCommunicator";

    final TUTKDevices tutkDevices;


    boolean isConnect = false;
    private Disposable receiveTask;
    /**
     * Unlike pending command callbacks, this one is never removed after a reply and receives every
     * message of its type.
     */
    private OnExecuteCMDResult batteryMsgCallback;

    /**
     * executeCMD, the Rx hooks, the observer and the receive loop all touch this list from
     * different threads. A callback is matched through the cmdTypeObject that executeCMD sets on
     * it.
     */
    private final CopyOnWriteArrayList<OnExecuteCMDResult> waitReceiveResultList = new CopyOnWriteArrayList<>();

    protected TUTKCMDCommunicator(TUTKDevices tutkDevices) {
        super(tutkDevices);
        this.tutkDevices = tutkDevices;
    }



    @Override
    public void connect() {
        if (isConnect) {
            if (connectResultCallback != null)
                connectResultCallback.onConnectSuccess(1, "连接未断开");
            return;
        }

        // A task still initializing is disposed so only one receive loop reads the session.
        if (receiveTask != null) receiveTask.dispose();

        receiveTask = Observable.create(new ObservableOnSubscribe<ConnectCallbackConsumer.ConnectResultBean>() {
            @Override
            public void subscribe(ObservableEmitter<ConnectCallbackConsumer.ConnectResultBean> emitter) throws Exception {
                int ret = tutkDevices.IfNeedInitDevices();
                if (ret < 0) {
                    emitter.onNext(new ConnectCallbackConsumer.ConnectResultBean(ret, "failed"));
                    emitter.onComplete();
                    return;
                }
                // No start command is sent here; a successful initialization alone counts as
                // connected.
                emitter.onNext(new ConnectCallbackConsumer.ConnectResultBean(ret, "success "));
                isConnect = true;

                int[] cmd = new int[16]; // [0] holds the received command type
                byte[] readBuf = new byte[1024 * 2];
                // Snapshot reused on every reply so the search sees a fixed set while other
                // threads add or remove entries.
                List<OnExecuteCMDResult> tempOnExecuteCMDResultList = new ArrayList<>();
                while (!emitter.isDisposed()) {
                    // Blocks up to 1000 ms. Timeouts and other negative results not handled below
                    // are ignored, so the loop rechecks isDisposed about once a second.
                    ret = AVAPIs.avRecvIOCtrl(tutkDevices.getAvIndex(), cmd, readBuf, readBuf.length, 1000);
                    // The session is gone: every later receive fails at once.
                    if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE || ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT
                            || ret == AVAPIs.AV_ER_INVALID_SID) {
                        isConnect = false;
                        break;
                    }
                    if (ret >= 0) {
                        // A non-negative ret is the payload length, and the bytes are decoded with
                        // the platform default charset.
                        String content = new String(readBuf, 0, ret);
                        OnExecuteCMDResult battery = batteryMsgCallback;
                        // Battery replies, typed 28672 by setBatteryMsgCallback, are checked first
                        // and never consume a pending callback.
                        if (battery != null && Objects.equals(battery.cmdTypeObject, cmd[0])) {
                            AndroidSchedulers.mainThread().scheduleDirect(() -> battery.onResult(0, content));
                        } else {
                            tempOnExecuteCMDResultList.clear();
                            tempOnExecuteCMDResultList.addAll(waitReceiveResultList);
                            OnExecuteCMDResult onExecuteCMDResult = null;
                            // If two pending callbacks wait for the same type, the earliest added
                            // gets this reply and the other waits for the next one or its own
                            // timeout.
                            for (OnExecuteCMDResult item : tempOnExecuteCMDResultList) {
                                if (Objects.equals(item.cmdTypeObject, cmd[0])) {
                                    onExecuteCMDResult = item;
                                    break;
                                }
                            }
                            if (onExecuteCMDResult != null) {
                                OnExecuteCMDResult result = onExecuteCMDResult;
                                AndroidSchedulers.mainThread().scheduleDirect(() -> result.onResult(0, content));
                                // Removing it here makes the later timeout or dispose hooks find
                                // it gone, so they report nothing.
                                waitReceiveResultList.remove(onExecuteCMDResult);
                            }
                        }
                    }

                }

                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConnectCallbackConsumer(connectResultCallback));

    }

    @Override
    public void disconnect() {
        if (receiveTask != null && !receiveTask.isDisposed()) {
            tutkDevices.tryInterruptInit();
            receiveTask.dispose();
        }
        // Clearing the list means a later timeout or cancel of these commands reports nothing,
        // because every report first needs a successful remove.
        waitReceiveResultList.clear();
        isConnect = false;
    }

    @Override
    public boolean isConnected() {
        return this.isConnect;
    }

    /**
     * Sends one IO-control on an io thread and reports to the callback at most once, since every
     * report is guarded by a successful remove from the pending list. Codes are -1 for a failed
     * send, 0 for a sent command with no reply awaited, the reply text via the receive loop, -504
     * when the send itself timed out, -505 when no reply arrived in time and -507 on cancel.
     * Returns null when not connected.
     */
    private Disposable executeCMD(boolean waitRespond, int timeOutSecond,
                                  OnExecuteCMDResult onExecuteCMDResult,
                                  final byte[] reqBytes, final int avIndex, final int ioType, final int cmdType) {
        if (!isConnect) {
            if (onExecuteCMDResult != null)
                onExecuteCMDResult.onResult(-1, "cmdCommunicator未连接");
            return null;
        }

        if (onExecuteCMDResult != null) {
            onExecuteCMDResult.cmdTypeObject = cmdType;
            // Registered before sending so a fast reply already finds its callback in the list.
            waitReceiveResultList.add(onExecuteCMDResult);
        }

        // The Rx chain holds the callback weakly; while it is pending the list holds the strong
        // reference.
        final WeakReference<OnExecuteCMDResult> callbackRef = new WeakReference<>(onExecuteCMDResult);
        Observable<Integer> observable = Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {

                        int ret = AVAPIs.avSendIOCtrl(avIndex,
                                ioType, reqBytes, reqBytes.length);

                        if (ret < 0) {
                            Log.e(TAG, "avSendIOCtrl failed: " + ret + " ioType:" + ioType);
                            emitter.onNext(ret);
                            emitter.onComplete();
                            return;
                        }
                        // There is no onComplete after a successful send, so the timeout still
                        // fires. With timeOutSecond 5 and a send finishing at 0.1 s, a reply at 2
                        // s removes the callback and the timeout then finds nothing; with no
                        // reply, the callback gets -505 at 5 s.
                        emitter.onNext(ret);

                    }
                })
                .timeout(timeOutSecond, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        OnExecuteCMDResult onExecuteCMDResult = callbackRef.get();
                        // Reports -507 only while the command is still pending; a reply, failure
                        // or timeout has already removed it.
                        if (onExecuteCMDResult != null && waitReceiveResultList.remove(onExecuteCMDResult)) {
                            onExecuteCMDResult.onResult(-507, "用户取消");
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());

        return observable.subscribeWith(new DisposableObserver<Integer>() {

            // Set in onNext on the main thread; onError reads it to tell a stuck send from a
            // missing reply.
            boolean sendSuccess = false;
            @Override
            public void onNext(Integer result) {
                if (result < 0) {
                    OnExecuteCMDResult onExecuteCMDResult = callbackRef.get();
                    if (onExecuteCMDResult != null && waitReceiveResultList.remove(onExecuteCMDResult)) {
                        onExecuteCMDResult.onResult(-1, "发送指令失败");
                    }
                } else {
                    sendSuccess = true;
                    if (!waitRespond) {
                        OnExecuteCMDResult onExecuteCMDResult = callbackRef.get();
                        if (onExecuteCMDResult != null && waitReceiveResultList.remove(onExecuteCMDResult)) {
                            onExecuteCMDResult.onResult(0, "发送指令成功，不接收返回数据");
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof TimeoutException) {
                    if (!sendSuccess) {
                        // The timeout arrived before avSendIOCtrl returned, so avSendIOCtrlExit is
                        // called on that index to release the blocked send.
                        AVAPIs.avSendIOCtrlExit(avIndex);
                    }

                    OnExecuteCMDResult onExecuteCMDResult = callbackRef.get();
                    if (onExecuteCMDResult != null && waitReceiveResultList.remove(onExecuteCMDResult)) {
                        if (!sendSuccess)
                            onExecuteCMDResult.onResult(-504, "发送超时");
                        else
                            onExecuteCMDResult.onResult(-505, "接收超时");
                    }
                }
            }

            @Override
            public void onComplete() {
            }

        });
    }

    @Override
    public Cancelable setVideoQuality(boolean waitRespond, int timeOutSecond, int quality,
                                      OnExecuteCMDResult onExecuteCMDResult) {

        VideoCommunicator videoCommunicator = tutkDevices.getVideoCommunicator();
        // When the composite's current communicator is Anyka, quality is switched through it and
        // no IO-control JSON is sent.
        if (videoCommunicator instanceof TUTKCompositeVideoCommunicator) {
            VideoCommunicator communicator = ((TUTKCompositeVideoCommunicator) videoCommunicator).getCurrentVideoCommunicator();
            if (communicator instanceof AnykaVideoCommunicator) {
                return ((AnykaVideoCommunicator) communicator).switchVideoQuality(quality, onExecuteCMDResult);
            }
        }

        // The reply type is the request type plus one; the same pairing is used for 832/833,
        // 834/835, 26224/26225, 26231/26232, 26215/26216 and 26217/26218.
        int cmdType = 801;
        JSONObject inParamJson = new JSONObject();
        try {
            inParamJson.put("TYPE", 800);
            JSONObject paramJson = new JSONObject();
            paramJson.put("quality", quality);
            inParamJson.put("PARAM", paramJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable ret = executeCMD(waitRespond,
                timeOutSecond,
                onExecuteCMDResult,
                inParamJson.toString().getBytes(),
                tutkDevices.getAvIndex(),
                800,
                cmdType);
        
        return new Disposable2Cancelable(ret);
    }

    @Override
    public Cancelable changePassword(boolean waitRespond, int timeOutSecond, String oldPassword, String newPassword, OnExecuteCMDResult onExecuteCMDResult) {
        int ret = tutkDevices.IfNeedInitDevices();
        if (ret < 0) {
            if (onExecuteCMDResult != null)
                onExecuteCMDResult.onResult(ret, "初始化设备失败，请确保设备已连接");

            return new NothingCancel();
        }
        final InetSocketAddress socketAddress = new InetSocketAddress(tutkDevices.getTcpIP(), tutkDevices.getTcpPort());
        // Created outside the task so the dispose hook can close it, which unblocks a pending
        // connect or write.
        final Socket socket = new Socket();
        Disposable disposable = Observable
                .create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                        try {
                            socket.connect(socketAddress, timeOutSecond * 1000);
                            byte[] newPwd = newPassword.getBytes();
                            // The packet is two header bytes, a command byte, a type byte, a
                            // length byte equal to the password length plus 1, the password and
                            // one checksum byte. For "ab" it is 8 bytes long, index 4 holds 3, the
                            // password fills 5..6 and the XOR of 2..6 goes to 7.
                            byte[] cmdRet = new byte[newPwd.length + 6];
                            byte head = (byte) 0xcc;
                            byte tail = 0x5a;
                            byte cmdHead = 0x01;
                            byte cmdModifyPwdType = 0x52;
                            byte cmdModifyPwdLength = (byte) (newPwd.length + 1);
                            cmdRet[0] = head;
                            cmdRet[1] = tail;
                            cmdRet[2] = cmdHead;
                            cmdRet[3] = cmdModifyPwdType;
                            cmdRet[4] = cmdModifyPwdLength;
                            System.arraycopy(newPwd, 0, cmdRet, 5, newPwd.length);
                            fillCheckSum(cmdRet, 2, cmdRet.length - 2, cmdRet.length - 1);
                            socket.getOutputStream().write(cmdRet);
                            socket.getOutputStream().flush();
                            // There is no observeOn, so these callbacks run on the io thread
                            // rather than the main thread.
                            if (onExecuteCMDResult != null)
                                onExecuteCMDResult.onResult(0, "发送成功");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (onExecuteCMDResult != null)
                                onExecuteCMDResult.onResult(-1, e.getMessage());
                        } finally {
                            try {
                                // An unconnected socket is not closed here; the dispose hook
                                // closes it unconditionally.
                                if (socket.isConnected())
                                    socket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .timeout(timeOutSecond, TimeUnit.SECONDS)
                .subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(Object objects) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });

        return new Disposable2Cancelable(disposable);
    }


    /**
     * XORs bytes[start..end], end inclusive, and stores the result at check_value_index. Seeding
     * with the first byte gives the same result as XOR from zero: 0x01, 0x52, 0x03 gives 0x53 and
     * then 0x50. When start is greater than end, 0 is stored.
     */
    public void fillCheckSum(byte[] bytes, int check_value_index_start,
                             int check_value_index_end,
                             int check_value_index) {
        byte sum = 0;
        for (int i = check_value_index_start; i <= check_value_index_end; ++i) {
            if (i == check_value_index_start) {
                sum = bytes[check_value_index_start];
                continue;
            }
            sum ^= bytes[i];
        }
        bytes[check_value_index] = sum;
    }


    @Override
    public void setBatteryMsgCallback(OnExecuteCMDResult batteryMsgCallback) {
        // Tags the callback with the type the receive loop checks first; passing null clears it,
        // so those replies fall through to the pending list.
        if (batteryMsgCallback != null)
            batteryMsgCallback.cmdTypeObject = 28672;
        this.batteryMsgCallback = batteryMsgCallback;
    }


    @Override
    public Cancelable getIpcamApList(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult) {
        int cmdType = 833;
        Disposable ret = executeCMD(waitRespond,
                timeOutSecond,
                onExecuteCMDResult,
                new byte[4],
                tutkDevices.getAvIndex(),
                832,
                cmdType);

        return new Disposable2Cancelable(ret);
    }

    @Override
    public Cancelable configIpcamAp(boolean waitRespond, int timeOutSecond, String ssid,
                                   String password, OnExecuteCMDResult onExecuteCMDResult) {
        int cmdType = 835;
        JSONObject inParamJson = new JSONObject();
        try {
            inParamJson.put("TYPE", 834);
            JSONObject paramJson = new JSONObject();
            paramJson.put("ssid", ssid);
            paramJson.put("password", password);
            inParamJson.put("PARAM", paramJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable ret = executeCMD(waitRespond,
                timeOutSecond,
                onExecuteCMDResult,
                inParamJson.toString().getBytes(),
                tutkDevices.getAvIndex(),
                834,
                cmdType);

        return new Disposable2Cancelable(ret);
    }

    @Override
    public Cancelable setIpcamExitRemoteMode(boolean waitRespond, int timeOutSecond,
                                           OnExecuteCMDResult onExecuteCMDResult) {
        // Passes -1 as the reply type; with waitRespond false the callback gets 0 as soon as the
        // send succeeds.
        Disposable ret = executeCMD(waitRespond,
                timeOutSecond,
                onExecuteCMDResult,
                new byte[8],
                tutkDevices.getAvIndex(),
                838,
                -1);

        return new Disposable2Cancelable(ret);
    }

    @Override
    public Cancelable getRemoteRecordFileList(boolean waitRespond, int timeOutSecond, int fileCount, String fileNameBefore, OnExecuteCMDResult onExecuteCMDResult) {
        int cmdType = 26225;
        JSONObject inParamJson = new JSONObject();
        try {
            inParamJson.put("TYPE", 26224);
            JSONObject paramJson = new JSONObject();
            paramJson.put("file_count", fileCount);
            paramJson.put("file_name_before", fileNameBefore);
            inParamJson.put("PARAM", paramJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable ret = executeCMD(waitRespond,
                timeOutSecond,
                onExecuteCMDResult,
                inParamJson.toString().getBytes(),
                tutkDevices.getAvIndex(),
                26224,
                cmdType);

        return new Disposable2Cancelable(ret);
    }

    @Override
    public Cancelable deleteRemoteRecordFile(boolean waitRespond, int timeOutSecond, String fileName, OnExecuteCMDResult onExecuteCMDResult) {
        int cmdType = 26232;
        JSONObject inParamJson = new JSONObject();
        try {
            inParamJson.put("TYPE", 26231);
            JSONObject paramJson = new JSONObject();
            paramJson.put("delete_video_name", fileName);
            inParamJson.put("PARAM", paramJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable ret = executeCMD(waitRespond,
                timeOutSecond,
                onExecuteCMDResult,
                inParamJson.toString().getBytes(),
                tutkDevices.getAvIndex(),
                26231,
                cmdType);

        return new Disposable2Cancelable(ret);
    }

    @Override
    public Cancelable startPlaybackStream(boolean waitRespond, int timeOutSecond, String fileName, OnExecuteCMDResult onExecuteCMDResult) {
        return new NothingCancel();
    }

    @Override
    public Cancelable setIpcamlanguage(boolean waitRespond, int timeOutSecond, int language, OnExecuteCMDResult onExecuteCMDResult) {
        JSONObject inParamJson = new JSONObject();
        try {
            inParamJson.put("TYPE", 28689);
            JSONObject paramJson = new JSONObject();
            paramJson.put("language", language);
            inParamJson.put("PARAM", paramJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable ret = executeCMD(waitRespond,
                timeOutSecond,
                onExecuteCMDResult,
                inParamJson.toString().getBytes(),
                tutkDevices.getAvIndex(),
                28689,
                -1);

        return new Disposable2Cancelable(ret);
    }

    @Override
    public Cancelable setMotionDetection(boolean waitRespond, int timeOutSecond, int detection, OnExecuteCMDResult onExecuteCMDResult) {
        int cmdType = 26218;
        JSONObject inParamJson = new JSONObject();
        try {
            inParamJson.put("TYPE", 26217);
            JSONObject paramJson = new JSONObject();
            paramJson.put("detection", detection);
            // The alarm_open and alarm_close values are fixed for every call; only detection
            // varies.
            paramJson.put("alarm_open", "08:30");
            paramJson.put("alarm_close", "22:00");
            inParamJson.put("PARAM", paramJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Disposable ret = executeCMD(waitRespond,
                timeOutSecond,
                onExecuteCMDResult,
                inParamJson.toString().getBytes(),
                tutkDevices.getAvIndex(),
                26217,
                cmdType);

        return new Disposable2Cancelable(ret);
    }

    @Override
    public Cancelable getMotionDetectionStatus(boolean waitRespond, int timeOutSecond, OnExecuteCMDResult onExecuteCMDResult) {
        int cmdType = 26216;
        Disposable ret = executeCMD(waitRespond,
                timeOutSecond,
                onExecuteCMDResult,
                new byte[4],
                tutkDevices.getAvIndex(),
                26215,
                cmdType);

        return new Disposable2Cancelable(ret);
    }

    @Override
    public int connectInternal() {
        // Returns 0 without doing any work; the session setup happens in connect.
        return 0;
    }

    @Override
    public int disconnectInternal() {
        return 0;
    }
}
