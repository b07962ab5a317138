/*
 * Sends Wi-Fi credentials to the currently connected device. It connects that device's command
 * channel, and once connected passes the SSID and password from the intent to configIpcamAp.
 * Meanwhile a one-second timer fills a progress ring over about a minute and then opens the device
 * list. The command result or a connection failure shows a success or failure message on the UI
 * thread; a failure also stops the timer. onStop cancels the pending command and the timer, and
 * onDestroy disconnects.
 */
package com.velnorel.gxipc.other_activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.MyApplication;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.devices_activity.DevicesActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import qiu.niorgai.StatusBarCompat;

public class InConfigurationActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private Disposable loadingTask;
    private CMDCommunicator cmdCommunicator;
    private DonutProgress progress;
    private TextView progressText;
    private TextView mFailTips;
    private TextView mSuccessTips;
    /**
     * Set inside the connect callback, which may run off the UI thread, and read in onStop.
     * volatile makes that write visible to onStop.
     */
    private volatile Cancelable cancelable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Devices currentConnectDevices = ((MyApplication)getApplication()).
                getCurrentConnectDevices();

        final String ssid = getIntent().getStringExtra(ConfigureDevicesWIFIActivity.SSID);
        final String password = getIntent().getStringExtra(ConfigureDevicesWIFIActivity.PASSWORD);

        // Without credentials or a connected device there is nothing to send, so the screen closes
        // before any layout or listener is set up.
        if (TextUtils.isEmpty(ssid) ||
                TextUtils.isEmpty(password) ||
                currentConnectDevices == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_in_configuration);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));
        initView();
        cmdCommunicator = currentConnectDevices.getCMDCommunicator();

        // The callback is registered before connect() is called, so a result reported during or
        // right after connecting still reaches it.
        cmdCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int code, String message) {

                cancelable = cmdCommunicator.configIpcamAp(
                        true, 10, ssid, password, new CMDCommunicator.OnExecuteCMDResult() {
                            @Override
                            public void onResult(final int errorCode, String message) {
                                // Views are only touched on the UI thread. A negative errorCode
                                // counts as failure and also stops the progress timer; on success
                                // the timer keeps running.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (errorCode < 0) {
                                            loadingTask.dispose();
                                            mFailTips.setVisibility(View.VISIBLE);
                                        }else {
                                            mSuccessTips.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        });
            }

            @Override
            public void onConnectFail(int errorCode, String message) {
                // May come before the timer below is created, and off the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingTask != null) loadingTask.dispose();
                        mFailTips.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        cmdCommunicator.connect();

        // Emits 0 one second in, then one tick per second. Tick 0 is skipped, and tick n shows
        // n/60 of 100 percent: tick 30 gives 50%, and tick 60 gives 100%.
        loadingTask = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (aLong==0) {
                            return;
                        }
                        long percent = (long) (aLong / 60f * 100);
                        // Tick 61 gives (long) 101.67 = 101, the first value over 100. The timer
                        // then opens the device list with CLEAR_TOP, which finishes activities
                        // above an existing DevicesActivity in the task, and disposes itself.
                        if (percent > 100) {
                            Intent i = new Intent(InConfigurationActivity.this, DevicesActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            loadingTask.dispose();
                            return;
                        }
                        progress.setProgress(percent);
                        progressText.setText(percent + "%");
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen cancels a configuration command still in progress. cancelable stays
        // null until the connection has succeeded.
        if (cancelable != null) {
            cancelable.cancel();
        }

        // Stops the progress timer, so it cannot open the device list after the user has left.
        if (!loadingTask.isDisposed())
            loadingTask.dispose();
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        progress = findViewById(R.id.progress);
        progressText = findViewById(R.id.progress_text);
        mFailTips = findViewById(R.id.fail_tips);
        mSuccessTips = findViewById(R.id.sucess_tips);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cmdCommunicator is null when onCreate returned early, so the connection is closed only
        // if it was set up.
        if (cmdCommunicator != null) {
            cmdCommunicator.disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        // The back button only finishes this screen, whereas the timer navigates to the device
        // list.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }

    }

}
