/*
 * Collects a Wi-Fi SSID and password to pass on for device network setup, in one of two modes
 * chosen by the IS_CONNECT_FLAG extra. With an already connected device it connects that device's
 * command channel, offers the device's own access-point list and forwards the input to
 * InConfigurationActivity. Otherwise it offers the phone's access-point list after location
 * permissions are granted and forwards to TransmitSoundWaveActivity. Both popups report a pick
 * through onAPClick, which fills the SSID field. onNext checks both fields before starting the
 * next screen.
 */
package com.velnorel.gxipc.other_activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.MyApplication;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.widget.APListPopupWindows;
import com.velnorel.gxipc.widget.DevicesAPListPopupWindows;
import com.tutk.IOTC.AVAPIs;

import java.util.List;

import qiu.niorgai.StatusBarCompat;

public class ConfigureDevicesWIFIActivity extends BaseActivity implements View.OnClickListener, APListPopupWindows.OnAPClickListener, DevicesAPListPopupWindows.OnAPClickListener {

    /**
     * Extra keys: onNext puts SSID and PASSWORD, and onCreate reads IS_CONNECT_FLAG.
     */
    public static final String SSID = "ssid";
    public static final String PASSWORD = "password";
    public static final String IS_CONNECT_FLAG = "is_already_connect_devices";
    private Button btnBack;
    private Button btnClose;
    private EditText ssidEdittext;
    private Button btnShowAp;
    private EditText passwordEdittext;
    private ToggleButton showPasswordToggle;
    private Button btnNext;
    private APListPopupWindows apListPopupWindows;

    /**
     * Set once in onCreate from the intent, false when the extra is missing; it picks both the
     * popup and the next screen.
     */
    private boolean isAlreadyConnectDevices;
    private FrameLayout mTitleContainer;
    /**
     * Exists only in connected mode and only when a device is found, so every use checks for null
     * first.
     */
    private DevicesAPListPopupWindows devicesAPListPopupWindows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_devices_wifi);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));
        initView();
        isAlreadyConnectDevices = getIntent().getBooleanExtra(IS_CONNECT_FLAG,false);
        // In connected mode the title gets the purple background and the device's command channel
        // is connected at once.
        if(isAlreadyConnectDevices){
            mTitleContainer.setBackgroundResource(R.drawable.activity_configure_devices_wifi_purple_bg);
            Devices devices = ((MyApplication)getApplication()).getCurrentConnectDevices();
            if(devices!=null){
                devices.getCMDCommunicator().setConnectResultCallback(new ConnectResultCallback() {
                    @Override
                    public void onConnectSuccess(int errorCode, String errorMessage) {

                    }

                    @Override
                    public void onConnectFail(int errorCode, String errorMessage) {
                        // A wrong password is reported as such. Any other failure code is
                        // appended to the unknown-error message.
                        if(errorCode == AVAPIs.AV_ER_WRONG_VIACCOUNT_OR_PASSWORD){
                            Toast.makeText(ConfigureDevicesWIFIActivity.this,
                                    getString(R.string.error_tips_password_error),Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(ConfigureDevicesWIFIActivity.this,
                                    getString(R.string.error_tips_unknown)+errorCode,Toast.LENGTH_SHORT).show();

                        }
                    }
                });
                devices.getCMDCommunicator().connect();
                // The device popup receives the device object and this activity as its pick
                // listener.
                devicesAPListPopupWindows = new DevicesAPListPopupWindows(this,devices,this);
            }
        }
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);

        ssidEdittext = findViewById(R.id.ssid_edittext);

        btnShowAp = findViewById(R.id.btn_show_ap);
        btnShowAp.setOnClickListener(this);

        passwordEdittext = findViewById(R.id.password_edittext);

        showPasswordToggle = findViewById(R.id.show_password_toggle);
        showPasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // An unchecked toggle shows the password in plain text, and a checked toggle masks
                // it.
                if (!isChecked) {
                    passwordEdittext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdittext.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        // Created here so onBackPressed and onAPClick never see it null. togglePhoneAPListView
        // replaces it after each permission grant.
        apListPopupWindows = new APListPopupWindows(this, this);
        mTitleContainer = findViewById(R.id.title_container);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_show_ap:
                // With a connected device the button shows the device's list (once created in
                // onCreate); otherwise it shows the phone's own Wi-Fi scan.
                if(isAlreadyConnectDevices) {
                    if(devicesAPListPopupWindows!=null){
                        toggleDevicesAPListView();
                    }
                } else {
                    togglePhoneAPListView();
                }
                break;
            case R.id.btn_next:
                onNext();
                break;
            default:
                break;
        }
    }

    private void toggleDevicesAPListView(){
        if (devicesAPListPopupWindows.isShowing()) {
            devicesAPListPopupWindows.dismiss();
        } else {
            devicesAPListPopupWindows.showAsDropDown(ssidEdittext);
        }
    }

    private void togglePhoneAPListView() {
        if (apListPopupWindows.isShowing()) {
            apListPopupWindows.dismiss();
        } else {
            // The phone list is only created and shown once both location permissions are granted.
            // On denial nothing is shown.
            Acp.getInstance(getApplicationContext()).request(new AcpOptions.Builder()
                            .setPermissions("android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION")
                            .build(),
                    new AcpListener() {
                        @Override
                        public void onGranted() {
                            // A fresh popup is built on each grant, using the application context.
                            apListPopupWindows = new APListPopupWindows(getApplicationContext(), ConfigureDevicesWIFIActivity.this);
                            apListPopupWindows.showAsDropDown(ssidEdittext);
                        }

                        @Override
                        public void onDenied(List<String> permissions) {}
            });

        }
    }

    private void onNext() {
        String ssid = ssidEdittext.getText().toString();
        String password = passwordEdittext.getText().toString();
        // SSID must be 1 to 32 characters and password 8 to 32. For example, a 7-character
        // password fails the second check and shows the password toast without leaving the screen.
        if(TextUtils.isEmpty(ssid) || ssid.length()>32){
            Toast.makeText(this,getString(R.string.please_enter_available_ssid),Toast.LENGTH_SHORT).show();
        }else if(password.length()<8||password.length()>32){
            Toast.makeText(this,getString(R.string.please_enter_available_password),Toast.LENGTH_SHORT).show();
        }else {
            Intent intent ;
            // The same SSID and PASSWORD extras go to either screen; only the target class depends
            // on the mode.
            if(isAlreadyConnectDevices){
                intent = new Intent(this,InConfigurationActivity.class);
            }else {
                intent = new Intent(this,TransmitSoundWaveActivity.class);
            }
            intent.putExtra(SSID,ssid);
            intent.putExtra(PASSWORD,password);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes whichever list is open, phone list first, and only leaves the screen
        // when neither is showing.
        if(apListPopupWindows.isShowing()){
            apListPopupWindows.dismiss();
        }
        else if(devicesAPListPopupWindows!=null&&devicesAPListPopupWindows.isShowing()){
            devicesAPListPopupWindows.dismiss();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAPClick(String apName) {
        // All double quotes are removed before the name fills the field. For example, "\"Home\""
        // becomes Home. Both popups are then closed, whichever sent the click.
        apName = apName.replace("\"","");
        ssidEdittext.setText(apName);
        if (apListPopupWindows.isShowing()) {
            apListPopupWindows.dismiss();
        }
        if(devicesAPListPopupWindows!=null&&devicesAPListPopupWindows.isShowing()){
            devicesAPListPopupWindows.dismiss();
        }
    }
}
