/*
 * Streams video frames from a TUTK IOTC device over the AV channel of a shared TUTKDevices
 * session. connect starts a background RxJava job on the io scheduler. That job initializes the
 * device, clears the video buffer and sends IO controls that start either live video, with the
 * chosen quality as JSON, or playback of a named remote video, and it records the outcome in
 * connectStatus. read pulls one frame per call, but only while connectStatus equals
 * CONNECT_SUCCESS. disconnect sends the matching stop control on a background job with a 20 second
 * timeout. setPlaybackUrl and setVideoDefaultQuality only take effect if called before connect.
 */
package com.velnorel.tutkdevices;

import android.util.Log;

import com.velnorel.deviceshub.base.VideoCommunicator;
import com.tutk.IOTC.AVAPIs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TUTKVideoCommunicator extends VideoCommunicator {
    private static final String TAG = "TUTKVideoCommunicator";
    private static final int CONNECT_SUCCESS = 0;
    final TUTKDevices tutkDevices;
    /**
     * A null name makes connect start live video, and any non-null name makes it request playback
     * of that remote video.
     */
    volatile String playbackVideoName = null;
    /**
     * Holds -1 when disconnected, -11 while a connect job runs, 0 on success, or the negative code
     * from a failed step; it is volatile because the io thread writes it while other threads read
     * it.
     */
    volatile int connectStatus = -1;
    volatile boolean isPlayback = false;

    /**
     * These buffers and one-element arrays are reused on every read, and the native receive call
     * writes its out values into the arrays; frameBuffer's length also bounds maxFrameSize.
     */
    final byte[] frameInfo = new byte[16];
    final byte[] frameBuffer = new byte[307200];
    final int[] actualFrameSize = new int[1];
    final int[] expectFrameSize = new int[1];
    final int[] outFrameInfoBufSize = new int[1];

    int[] frameNumber = new int[1];

    protected TUTKVideoCommunicator(TUTKDevices tutkDevices) {
        super(tutkDevices);
        this.tutkDevices = tutkDevices;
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
    public void setPlaybackUrl(String playbackUrl) {
        super.setPlaybackUrl(playbackUrl);
        this.playbackVideoName = playbackUrl;
    }

    private int quality = 1;

    @Override
    public void setVideoDefaultQuality(int quality) {
        super.setVideoDefaultQuality(quality);
        this.quality = quality;
    }

    private Disposable connectTask;
    private Disposable disConnectTask;

    @Override
    public int connect() {
        // Disposing a pending disconnect job keeps its stop control from being sent after this
        // connect's start controls, if that job has not run yet.
        if (disConnectTask != null) {
            disConnectTask.dispose();
        }
        // While the job runs, read returns -11, the same code it uses for a frame that is not
        // ready, so callers simply retry.
        connectStatus = -11;

        connectTask = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                // On failure the job returns without onComplete, so connectStatus keeps the error
                // code and read reports it.
                int ret = tutkDevices.IfNeedInitDevices();
                if (ret < 0) {
                    connectStatus = ret;
                    return;
                }
                if (emitter.isDisposed()) return;

                /* Clean video buffer of IOTC */
                AVAPIs.avClientCleanVideoBuf(tutkDevices.getAvIndex());

                // A negative result here aborts before any stream is requested.
                ret = AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 255, new byte[2], 2);
                if (ret < 0) {
                    connectStatus = ret;
                    return;
                }

                /* Send I/O control to start channel */
                if (playbackVideoName == null) {
                    AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 26228, new byte[8], 8);
                    ret = AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 511, new byte[8], 8);
                    JSONObject object = new JSONObject();
                    try {
                        object.put("TYPE", 800);
                        JSONObject param = new JSONObject();
                        param.put("quality", quality);
                        object.put("PARAM", param);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    byte[] jsonBytes = object.toString().getBytes();
                    AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 800, jsonBytes, jsonBytes.length);
                    isPlayback = false;
                } else {
                    // The playback request is JSON such as
                    // {"TYPE":26226,"PARAM":{"remote_video_name":name}} and its result decides
                    // success; isPlayback tells disconnect which stop control to send.
                    AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 767, new byte[8], 8);

                    JSONObject object = new JSONObject();
                    try {
                        object.put("TYPE", 26226);
                        JSONObject param = new JSONObject();
                        param.put("remote_video_name", playbackVideoName);
                        object.put("PARAM", param);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    byte[] jsonBytes = object.toString().getBytes();
                    ret = AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(),
                            26226, jsonBytes, jsonBytes.length);
                    isPlayback = true;
                }

                if (ret < 0) {
                    Log.e(TAG, "start_ipcam_stream failed " + ret);
                    connectStatus = ret;
                    return;
                }
                // If disconnect disposed the job during the sends, connectStatus stays at -11
                // instead of turning to success.
                if (emitter.isDisposed()) return;
                connectStatus = CONNECT_SUCCESS;
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
        return 0;
    }

    @Override
    public int disconnect() {
        // A failed connect returns without calling onComplete, so the task stays undisposed and
        // this interrupt also runs after a failure. Disposing keeps a connect still running from
        // reporting success after this.
        if (connectTask != null && !connectTask.isDisposed()) {
            tutkDevices.tryInterruptInit();
            connectTask.dispose();
        }

        // When the connect failed, is still running or never started, no stop control is sent and
        // only avSendIOCtrlExit is called.
        if (connectStatus != CONNECT_SUCCESS) {
            AVAPIs.avSendIOCtrlExit(tutkDevices.getAvIndex());
            return 0;
        }
        disConnectTask = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                // Sends the stop control that matches the start branch recorded in isPlayback.
                if (isPlayback) {
                    AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 26228, new byte[8], 8);
                } else {
                    AVAPIs.avSendIOCtrl(tutkDevices.getAvIndex(), 767, new byte[8], 8);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .timeout(20, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        AVAPIs.avSendIOCtrlExit(tutkDevices.getAvIndex());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // The status resets without waiting for the stop job, so read returns -1 immediately
        // afterwards.
        connectStatus = -1;
        return 0;
    }

    @Override
    public int read(ByteBuffer byteBuffer, int length) {
        if (connectStatus != CONNECT_SUCCESS) {
            return connectStatus;
        }

        frameNumber = new int[1];
        int ret = AVAPIs.avRecvFrameData2(tutkDevices.getAvIndex(), frameBuffer, frameBuffer.length,
                actualFrameSize, expectFrameSize, frameInfo,
                frameInfo.length, outFrameInfoBufSize, frameNumber);

        // Errors that end the session map to -1. A lost packet, an incomplete frame or data not
        // yet ready map to -11 so the caller can retry, and any other negative code passes through
        // unchanged.
        if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
            Log.d(TAG, Thread.currentThread().getName() + " AV_ER_SESSION_CLOSE_BY_REMOTE");
            return -1;
        } else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
            Log.d(TAG, Thread.currentThread().getName() + " AV_ER_REMOTE_TIMEOUT_DISCONNECT");
            return -1;
        } else if (ret == AVAPIs.AV_ER_INVALID_SID) {
            Log.d(TAG, Thread.currentThread().getName() + " Session cant be used anymore");
            return -1;
        } else if (ret == AVAPIs.AV_ER_LOSE_PACKET) {
            Log.d(TAG, Thread.currentThread().getName() + " Lost video frame number " + frameNumber[0]);
            return -11;
        } else if (ret == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
            Log.d(TAG, Thread.currentThread().getName() + " ncomplete video frame number " + frameNumber[0]);
            return -11;
        } else if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
            return -11;
        } else if (ret < 0) {
            return ret;
        } else {
            ((Buffer) byteBuffer).clear();
            byteBuffer.put(frameBuffer, 0, actualFrameSize[0]);
            return actualFrameSize[0];
        }
    }

    @Override
    public int maxFrameSize() {
        return frameBuffer.length;
    }

    @Override
    public int maxFPS() {
        return 30;
    }

    @Override
    public int seek(long timeUS, int mode) {
        // Seeking has no effect here and always reports 0.
        return 0;
    }

    @Override
    public boolean isConnected() {
        // This is true only after a connect job has reached success and before disconnect resets
        // the status.
        return connectStatus == CONNECT_SUCCESS;
    }

}
