/*
 * Gives the user a settings screen for the currently connected device: password, language, exit
 * remote mode, wheel speeds, motion detection and a link to playback. The device comes from the
 * application object, and without one the activity finishes. Most device commands follow one
 * pattern: show the shared progress dialog, install a connect-result callback on the command
 * communicator, call connect(), and on success issue the command, keeping its cancel handle. Every
 * command result then goes through onExecuteCMDResult, which dismisses the dialog and shows a
 * toast on the UI thread. Wheel speeds instead go through the RxTx communicator and a car protocol
 * object.
 */
package com.velnorel.gxipc.other_activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.MyApplication;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.selete_playback_video_activity.SelectPlaybackVideoActivity;
import com.velnorel.rxtxcarprotocol.RxTxProtocolFactory;
import com.velnorel.rxtxcarprotocol.base.RxTxProtocol;

import org.json.JSONException;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

public class ConfigureDevicesActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    private EditText mNewPasswordEdittext;
    private EditText mNewPasswordConfirmEdittext;
    private Button mBtnCommitNewPassword;
    private CMDCommunicator cmdCommunicator;
    private Button mBtnClose;
    private Button mBtnChinese;
    private Button mBtnEnglish;
    private Button mBtnPlayback;
    private Button mBtnExitRemoteMode;
    private Button mBtnModifyCarSpeed;
    private EditText mLeftWheelSpeed;
    private EditText mRightWheelSpeed;
    private SwitchCompat mMotionDetectionSwitch;
    private Button mBtnMotionDetectionStatusRefresh;

    private Devices devices;
    /**
     * Built in onCreate over the device's RxTx communicator and used only by modifyCarSpeed.
     */
    private RxTxProtocol rxTxProtocol;
    /**
     * Holds the handle of the last command started, so onBackPressed can cancel it; it is assigned
     * inside callbacks and read in the back handler, and volatile makes each write visible to
     * other threads.
     */
    volatile Cancelable cmdCancelable;
    /**
     * One dialog is shared by all commands. It is closed by onExecuteCMDResult, the
     * connect-failure callbacks, onPause or back, which is why most paths check isShowing first.
     */
    ProgressDialog cmdExecuteProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_devices);
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.colorStatusBar));
        initView();
        cmdExecuteProgressDialog = new ProgressDialog(this);
        cmdExecuteProgressDialog.setMessage(getString(R.string.please_wait));
        devices = ((MyApplication) getApplication()).getCurrentConnectDevices();
        // When no device is connected the communicator and protocol stay null and the screen
        // closes.
        if(devices != null){
            cmdCommunicator = devices.getCMDCommunicator();
            rxTxProtocol = RxTxProtocolFactory.createByName("IPCCarProtocol",devices.getRxTxCommunicator());
        }else {
            finish();
        }
    }

    private void initView() {
        mBtnClose = findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);

        mBtnChinese = findViewById(R.id.btn_chinese);
        mBtnChinese.setOnClickListener(this);

        mBtnEnglish = findViewById(R.id.btn_english);
        mBtnEnglish.setOnClickListener(this);

        mNewPasswordEdittext = findViewById(R.id.new_password_edittext);
        mNewPasswordConfirmEdittext = findViewById(R.id.new_password_confirm_edittext);
        mBtnCommitNewPassword = findViewById(R.id.btn_commit_new_password);
        mBtnCommitNewPassword.setOnClickListener(this);

        mBtnPlayback = findViewById(R.id.btn_playback);
        mBtnPlayback.setOnClickListener(this);

        mBtnExitRemoteMode = findViewById(R.id.btn_exit_remote_mode);
        mBtnExitRemoteMode.setOnClickListener(this);

        mLeftWheelSpeed = findViewById(R.id.left_wheel_speed);
        mRightWheelSpeed = findViewById(R.id.right_wheel_speed);
        mBtnModifyCarSpeed = findViewById(R.id.btn_modify_car_speed);
        mBtnModifyCarSpeed.setOnClickListener(this);

        mMotionDetectionSwitch = findViewById(R.id.motion_detection_switch);
        mMotionDetectionSwitch.setOnCheckedChangeListener(this);
        mBtnMotionDetectionStatusRefresh = findViewById(R.id.btn_motion_detection_status_refresh);
        mBtnMotionDetectionStatusRefresh.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_chinese:
            case R.id.btn_english:
                toggleLanguage(v);
                break;
            case R.id.btn_commit_new_password:
                changePassword();
                break;
            case R.id.btn_playback:
                startActivity(new Intent(this,SelectPlaybackVideoActivity.class));
                break;
            case R.id.btn_exit_remote_mode:
                exitRemoteMode();
                break;
            case R.id.btn_modify_car_speed:
                modifyCarSpeed();
                break;
            case R.id.btn_motion_detection_status_refresh:
                getMotionDetectionStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Reads both speeds and accepts only whole numbers from 1 to 100 inclusive. Text that fails to
     * parse leaves its speed at 0, which the range check rejects. For example, "50" and "abc" give
     * lspeed 50 and rspeed 0, so the range toast shows.
     */
    private void modifyCarSpeed() {
        String leftWheelSpeed = mLeftWheelSpeed.getText().toString();
        String rightWheelSpeed = mRightWheelSpeed.getText().toString();
        int lspeed = 0;
        int rspeed = 0;
        try {
            lspeed = Integer.valueOf(leftWheelSpeed);
            // If the left value throws, this line is skipped and the right speed also stays 0.
            rspeed = Integer.valueOf(rightWheelSpeed);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(lspeed<=0||lspeed>100||rspeed<=0||rspeed>100){
            Toast.makeText(this,getString(R.string.speed_range_0_100),Toast.LENGTH_SHORT).show();
        }else {
            cmdExecuteProgressDialog.show();
            final int finalLeftWheelSpeed = lspeed;
            final int finalRightWheelSpeed = rspeed;
            // The callback must be installed before connect() so the link result reaches it. Both
            // speeds are set on the protocol before notifySend, so one send carries the pair.
            devices.getRxTxCommunicator().setConnectResultCallback(new ConnectResultCallback() {
                    @Override
                    public void onConnectSuccess(int errorCode, String errorMessage) {
                        rxTxProtocol.setLeftWheelSpeed(finalLeftWheelSpeed);
                        rxTxProtocol.setRightWheelSpeed(finalRightWheelSpeed);
                        rxTxProtocol.notifySend();
                        cmdExecuteProgressDialog.dismiss();
                        Toast.makeText(ConfigureDevicesActivity.this,getString(R.string.operation_success),Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onConnectFail(int errorCode, String errorMessage) {
                        cmdExecuteProgressDialog.dismiss();
                        Toast.makeText(ConfigureDevicesActivity.this,getString(R.string.operation_failed),Toast.LENGTH_SHORT).show();
                    }
            });
            // Starts the RxTx connection, which answers through the callback installed just above.
            devices.getRxTxCommunicator().connect();
        }

    }


    /**
     * Clearing the callback stops a late connect result from reaching this paused screen's dialog
     * and toasts, and the control screen's reconnect on resume from reaching them. A speed change
     * still waiting is dropped with it, so its dialog goes too.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(devices!=null){
            devices.getRxTxCommunicator().setConnectResultCallback(null);
        }
        cmdExecuteProgressDialog.dismiss();
    }

    /**
     * Requires a non-empty password that matches its confirmation. The command is sent at once,
     * with no connect step first, and its result goes to onExecuteCMDResult.
     */
    private void changePassword() {
        String newPassword = mNewPasswordEdittext.getText().toString();
        String newPasswordConfirm = mNewPasswordConfirmEdittext.getText().toString();
        if(TextUtils.isEmpty(newPassword)){
            Toast.makeText(this,getText(R.string.please_enter_available_password),Toast.LENGTH_SHORT).show();
        }else if(!newPassword.equals(newPasswordConfirm)){
            Toast.makeText(this,getString(R.string.please_confirm_the_new_password),Toast.LENGTH_SHORT).show();
        }else{
            cmdExecuteProgressDialog.show();
            cmdCancelable = cmdCommunicator.changePassword(false,5,null,newPassword,new CMDCommunicator.OnExecuteCMDResult() {
                @Override
                public void onResult(int errorCode, String data) {
                    onExecuteCMDResult(errorCode);
                }

            });

        }
    }

    /**
     * Connects the command channel first and sends the exit command only once the connection
     * succeeds. A failed connection dismisses the dialog and shows the failure toast.
     */
    private void exitRemoteMode(){
        cmdExecuteProgressDialog.show();
        cmdCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int errorCode, String errorMessage) {
                cmdCancelable = cmdCommunicator.setIpcamExitRemoteMode(false,5, new CMDCommunicator.OnExecuteCMDResult() {
                    @Override
                    public void onResult(int errorCode, String data) {
                        onExecuteCMDResult(errorCode);
                    }
                });
            }

            @Override
            public void onConnectFail(int errorCode, String errorMessage) {
                if(cmdExecuteProgressDialog.isShowing()){
                    cmdExecuteProgressDialog.dismiss();
                }
                Toast.makeText(ConfigureDevicesActivity.this,getString(R.string.operation_failed),Toast.LENGTH_SHORT).show();
            }
        });
        cmdCommunicator.connect();
    }

    /**
     * The Chinese button maps to language 0 and any other button to 1. The value is captured by
     * the callback and sent only after the command channel connects.
     */
    private void toggleLanguage(View btn){
        int language ;
        if(btn.getId() == R.id.btn_chinese){
            language = 0;
        }else {
            language = 1;
        }
        cmdExecuteProgressDialog.show();
        cmdCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int errorCode, String errorMessage) {
                cmdCancelable = cmdCommunicator.setIpcamlanguage(false,10, language, new CMDCommunicator.OnExecuteCMDResult() {
                    @Override
                    public void onResult(int errorCode, String data) {
                        onExecuteCMDResult(errorCode);
                    }
                });
            }

            @Override
            public void onConnectFail(int errorCode, String errorMessage) {
                if(cmdExecuteProgressDialog.isShowing()){
                    cmdExecuteProgressDialog.dismiss();
                }
                Toast.makeText(ConfigureDevicesActivity.this,getString(R.string.operation_failed),Toast.LENGTH_SHORT).show();
            }
        });
        cmdCommunicator.connect();

    }

    /**
     * Sends 1 to enable or 0 to disable, as chosen in onCheckedChanged. When the command or the
     * connection fails, the switch is set to value != 1, its state before the touch. For example,
     * a failed enable (value 1) unchecks it. These setChecked calls are not presses, so they do
     * not send another command.
     */
    private void toggleMotionDetection(final int value){
        cmdExecuteProgressDialog.show();
        cmdCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int errorCode, String errorMessage) {
                cmdCancelable = cmdCommunicator.setMotionDetection(true,10, value, new CMDCommunicator.OnExecuteCMDResult() {
                    @Override
                    public void onResult(int errorCode, String data) {
                        onExecuteCMDResult(errorCode);
                        // The device did not change: the switch goes back.
                        if(errorCode<0){
                            mMotionDetectionSwitch.setChecked(value != 1);
                        }
                    }
                });
            }

            @Override
            public void onConnectFail(int errorCode, String errorMessage) {
                mMotionDetectionSwitch.setChecked(value != 1);
                if(cmdExecuteProgressDialog.isShowing()){
                    cmdExecuteProgressDialog.dismiss();
                }
                Toast.makeText(ConfigureDevicesActivity.this,getString(R.string.operation_failed),Toast.LENGTH_SHORT).show();
            }
        });
        cmdCommunicator.connect();
    }

    /**
     * Connects, asks for the current status and expects JSON whose PARAM object holds an integer
     * detection. For example, {"PARAM":{"detection":1}} checks the switch. On success the refresh
     * button is hidden and the switch is shown. Setting it here is not a press, so no command is
     * sent back.
     */
    private void getMotionDetectionStatus(){
        cmdExecuteProgressDialog.show();
        cmdCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int errorCode, String errorMessage) {
                cmdCancelable =  cmdCommunicator.getMotionDetectionStatus(true,10, new CMDCommunicator.OnExecuteCMDResult() {
                    @Override
                    public void onResult(int errorCode, String data) {
                        onExecuteCMDResult(errorCode);
                        // A non-negative code is success, the same rule onExecuteCMDResult applies.
                        // The dialog is dismissed either way before parsing.
                        if(errorCode>=0){
                            try {
                                JSONObject jsonData = new JSONObject(data);
                                final int detection = jsonData.getJSONObject("PARAM").getInt("detection");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBtnMotionDetectionStatusRefresh.setVisibility(View.INVISIBLE);
                                        mMotionDetectionSwitch.setVisibility(View.VISIBLE);
                                        mMotionDetectionSwitch.setChecked(detection==1);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void onConnectFail(int errorCode, String errorMessage) {
                if(cmdExecuteProgressDialog.isShowing()){
                    cmdExecuteProgressDialog.dismiss();
                }
                Toast.makeText(ConfigureDevicesActivity.this,getString(R.string.operation_failed),Toast.LENGTH_SHORT).show();
            }
        });
        cmdCommunicator.connect();
    }

    /**
     * Runs on the UI thread because command results may arrive on another thread. A negative code
     * means failure; zero or any positive code shows the success toast.
     */
    private void onExecuteCMDResult(int errorCode){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(cmdExecuteProgressDialog.isShowing()){
                        cmdExecuteProgressDialog.dismiss();
                    }
                    String message = getString(R.string.operation_success);
                    if(errorCode<0){
                        message = getString(R.string.operation_failed);
                    }
                    Toast.makeText(ConfigureDevicesActivity.this,message,Toast.LENGTH_SHORT).show();
                }
            });

    }

    /**
     * The pending command is cancelled only while the dialog is still showing. After that the
     * default handling closes the screen anyway.
     */
    @Override
    public void onBackPressed() {
        if(cmdExecuteProgressDialog.isShowing()){
            cmdExecuteProgressDialog.dismiss();
            if(cmdCancelable != null){
                cmdCancelable.cancel();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.getId() == R.id.motion_detection_switch){
            if(buttonView.isPressed()){
                toggleMotionDetection(isChecked?1:0);
            }
        }
    }
}
