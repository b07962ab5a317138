/*
 * Turns a device URL into connection parameters and owns the one IOTC/AV client session that its
 * five communicators share. Communicators call the synchronized IfNeedInitDevices before use. The
 * first call initializes the libraries, opens a session by UID and starts an AV client; later
 * calls return 0 at once. The session ID and AV index are then read back through getters. release
 * tears the session down on an io thread and reports on the main thread, and isInitDevices tracks
 * whether a live session exists.
 */
package com.velnorel.tutkdevices;

import android.text.TextUtils;
import android.util.Log;

import com.velnorel.deviceshub.base.AudioCommunicator;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.deviceshub.base.SpeakCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class TUTKDevices extends Devices {
    private static final String TAG = "TUTKDevices";
    /**
     * Set only after the whole setup succeeds, and cleared only at the end of release, so true
     * means the session ID and AV index below are valid.
     */
    private volatile boolean isInitDevices = false;//设备是否被初始化
    /**
     * The value -1 stands until a session is obtained, and the communicators read it through
     * getmSessionID.
     */
    private volatile int mSessionID = -1;
    /**
     * The value -1 stands until avClientStart2 succeeds, and it stays negative after a failed
     * start.
     */
    private int avIndex = -1;

    private String uid;//设备号
    private String password;//设备口令
    /**
     * Defaults to the system property "tutk.tcp.ip" when it is set, otherwise to the literal
     * address. A non-empty URL value replaces it.
     */
    private String tcpIP = System.getProperty("tutk.tcp.ip", "192.168.10.1");//TCP IP，选填
    private int tcpPort = 50000;//TCP端口，选填
    private int directConnectionVideoPort = 7060;//直连视频端口，选填
    private final TUTKCompositeVideoCommunicator tutkCompositeVideoCommunicator;
    private final TUTKAudioCommunicator tutkAudioCommunicator;
    private final TUTKCMDCommunicator tutkcmdCommunicator;
    private final TUTKRxTxCommunicator tutkRxTxCommunicator;
    private final TUTKSpeakCommunicator tutkSpeakCommunicator;
    /**
     * Handle of the teardown in progress, used to refuse a second release while one is still
     * running.
     */
    private Disposable releaseTask;

    /**
     * Parameters are stored before the communicators are built, and each communicator keeps a
     * reference to this object.
     */
    private TUTKDevices(String uid, String password, String tcpIP, String tcpPort, String directConnectionVideoPort) {
        setParams(uid, password, tcpIP, tcpPort, directConnectionVideoPort);

        tutkCompositeVideoCommunicator = new TUTKCompositeVideoCommunicator(this);
        tutkAudioCommunicator = new TUTKAudioCommunicator(this);
        tutkcmdCommunicator = new TUTKCMDCommunicator(this);
        tutkRxTxCommunicator = new TUTKRxTxCommunicator(this);
        tutkSpeakCommunicator = new TUTKSpeakCommunicator(this);
    }

    /**
     * 解析tutk通讯连接url参数
     * 参数包含`uid`、`password`、`tcpip`、`tcpport`和`directconnectionvideoport`
     * url不含tutk时返回null
     */
    public static Devices open(String url) {
        if (!url.contains("tutk")) return null;
        HashMap<String, String> paramsFormURL = getParamsFormURL(url);
        String uid = paramsFormURL.get("uid");
        String password = paramsFormURL.get("password");
        String tcpIP = paramsFormURL.get("tcpip");
        String tcpPort = paramsFormURL.get("tcpport");
        String directConnectionVideoPort = paramsFormURL.get("directconnectionvideoport");
        return new TUTKDevices(uid, password, tcpIP, tcpPort, directConnectionVideoPort);
    }

    @Override
    public void updateParams(String url) {
        if (!url.contains("tutk")) return;
        HashMap<String, String> paramsFormURL = getParamsFormURL(url);
        setParams(paramsFormURL.get("uid"), paramsFormURL.get("password"), paramsFormURL.get("tcpip"),
                paramsFormURL.get("tcpport"), paramsFormURL.get("directconnectionvideoport"));
    }

    /**
     * Null or empty values are skipped. A port that is not a number, such as "abc", throws
     * NumberFormatException, which is printed and leaves the previous value, so the port stays
     * 50000.
     */
    private void setParams(String uid, String password, String tcpIP, String tcpPort, String directConnectionVideoPort) {
        if (!TextUtils.isEmpty(uid)) this.uid = uid;
        if (!TextUtils.isEmpty(password)) this.password = password;
        if (!TextUtils.isEmpty(tcpIP)) this.tcpIP = tcpIP;
        if (!TextUtils.isEmpty(tcpPort)) try {
            this.tcpPort = Integer.valueOf(tcpPort);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(directConnectionVideoPort)) try {
            this.directConnectionVideoPort = Integer.valueOf(directConnectionVideoPort);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Being synchronized, concurrent callers from different communicators run the setup once. It
     * returns 0 when the session is ready, or the failing step's code. The order matters: IOTC
     * initialization, then AV initialization, then the session ID, then connect by UID, then the
     * client start on that session.
     */
    protected synchronized int IfNeedInitDevices() {
        if (!isInitDevices) {
            int ret = IOTCAPIs.IOTC_Initialize2(0);
            Log.d(TAG, "IOTC_Initialize() ret = " + ret);
            // A return of IOTC_ER_ALREADY_INITIALIZED also counts as success.
            if (ret == 0 || ret == IOTCAPIs.IOTC_ER_ALREADY_INITIALIZED) {//已初始化也视为成功
                AVAPIs.avInitialize(3);
            } else {
                Log.e(TAG, "IOTCAPIs_Device exit...!!\n");
                return ret;
            }
            mSessionID = IOTCAPIs.IOTC_Get_SessionID();
            Log.d(TAG, "mSessionID = " + mSessionID);
            if (mSessionID < 0) {
                Log.e(TAG, "IOTC_Get_SessionID error code: " + mSessionID);
                return mSessionID;
            }
            // The return value of this call is not checked, so a failed connect shows up as a
            // negative result from avClientStart2 below.
            IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, mSessionID);
            Log.d(TAG, "Step 2: call IOTC_Connect_ByUID_Parallel " + uid);
            int[] enableChannels = {1};
            // The account name "admin" and the parsed password are used for the client start.
            avIndex = AVAPIs.avClientStart2(mSessionID, "admin", password, 30, enableChannels, 0, new int[]{0});
            Log.d(TAG, "Step 2: call avClientStart " + avIndex);
            if (avIndex < 0) {
                Log.e(TAG, "avClientStart failed " + avIndex);
                // Stopping the connect, exiting the client and closing the session leave nothing
                // half open before the retry.
                IOTCAPIs.IOTC_Connect_Stop_BySID(mSessionID);
                AVAPIs.avClientExit(mSessionID, 0);
                IOTCAPIs.IOTC_Session_Close(mSessionID);
                return avIndex;
            } else {
                AVAPIs.avClientCleanBuf(avIndex);
                // The flag is set last, so other threads see it true only after avIndex holds a
                // started client.
                isInitDevices = true;
            }
        }
        return 0;
    }

    /**
     * Not synchronized, so it can run while another thread is blocked inside IfNeedInitDevices and
     * break that wait. It does nothing once setup has finished. It uses the current mSessionID,
     * which is -1 before a session has been obtained.
     */
    public void tryInterruptInit() {
        if (!isInitDevices) {
            IOTCAPIs.IOTC_Connect_Stop_BySID(mSessionID);
            AVAPIs.avClientExit(mSessionID, 0);
        }

    }

    @Override
    public VideoCommunicator getVideoCommunicator() {
        // Returns the same composite instance on every call.
        return tutkCompositeVideoCommunicator;
    }

    @Override
    public AudioCommunicator getAudioCommunicator() {
        return tutkAudioCommunicator;
    }


    @Override
    public CMDCommunicator getCMDCommunicator() {
        return tutkcmdCommunicator;
    }

    @Override
    public RxTxCommunicator getRxTxCommunicator() {
        return tutkRxTxCommunicator;
    }

    @Override
    public SpeakCommunicator getSpeakCommunicator() {
        return tutkSpeakCommunicator;
    }

    @Override
    public void release() {
        close();
        release(null);
    }

    @Override
    public void close() {
        super.close();
    }

    public void release(ReleaseCallback callback) {
        // Nothing to tear down if the device was never initialized, or if a teardown is still
        // running. In those cases the callback is never invoked.
        if (!isInitDevices || (releaseTask != null && !releaseTask.isDisposed())) return;
        //设备回收处理
        releaseTask = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                // Video is disconnected before the client stops. The teardown then runs in reverse
                // order of setup: stop the client, close the session, and deinitialize AV before
                // IOTC.
                tutkCompositeVideoCommunicator.disconnect();
                //退出部分
                AVAPIs.avClientStop(avIndex);
                Log.i(TAG, "avClientStop OK");
                IOTCAPIs.IOTC_Session_Close(mSessionID);
                Log.i(TAG, "IOTC_Session_Close OK");
                AVAPIs.avDeInitialize();
                IOTCAPIs.IOTC_DeInitialize();
                Log.i(TAG, "StreamClient exit...");
                // Clearing the flag last makes the next IfNeedInitDevices perform the full setup
                // again.
                isInitDevices = false;
                emitter.onNext(0);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // The callback runs on the main thread because of observeOn.
                if (callback != null) callback.onFinishRelease();
            }
        });
    }

    @Override
    public boolean isRelease() {
        return !isInitDevices;
    }

    public int getAvIndex() {
        return avIndex;
    }

    public int getmSessionID() {
        return mSessionID;
    }

    public String getPassword() {
        return password;
    }

    public String getTcpIP() {
        return tcpIP;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getDirectConnectionVideoPort() {
        return directConnectionVideoPort;
    }

    @Override
    public String getDevicesName() {
        return "tutkdevices";
    }
}
