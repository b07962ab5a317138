/*
 * Shows a password prompt for one saved device, picked by a UID extra, and opens a connection to
 * it either to control it or to set up its Wi-Fi. onCreate reads the UID and connect type from the
 * intent and loads the saved device list. It closes at once if the UID is empty or not in the
 * list; otherwise it pre-fills the stored password. Both action paths write the typed password
 * back to storage, open a device through DevicesHub and hand it to the application object as the
 * current device, then start the next screen and finish. The list, its saver and uidIndex are set
 * once in onCreate and shared by every click handler.
 */
package com.velnorel.gxipc.other_activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorel.deviceshub.DevicesHub;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.MyApplication;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.devices_activity.recycleview.DevicesBean;
import com.velnorel.gxipc.util.ListDataSave;

import java.util.List;
import java.util.Objects;

import qiu.niorgai.StatusBarCompat;

public class ConnectDevicesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys: callers pass the UID as a String and the connect type as an int, which
     * falls back to 0 when absent.
     */
    public static final String UID = "uid";
    public static final String CONNECTTYPE = "connect_type";

    private Button btnClose;
    private EditText passwordEdittext;
    private Button btnConnect;
    private LinearLayout configureDevices;
    private ListDataSave devicesBeansSaver;
    private List<DevicesBean> devicesBeans;
    /**
     * Position of the chosen device in devicesBeans; the click handlers can only run after
     * onCreate has found a valid index.
     */
    private int uidIndex;
    private TextView title;
    private View mDivisionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_devices);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));
        // Views are bound before the early finish() checks, so they exist even when the screen
        // closes at once.
        initView();

        String uid = getIntent().getStringExtra(UID);
        int connect_type = getIntent().getIntExtra(CONNECTTYPE, 0);

        if(TextUtils.isEmpty(uid)){
            finish();
            return;
        }

        devicesBeansSaver = new ListDataSave(this, ListDataSave.DEVICES_BEANS_SAVE_TABLE_NAME);
        devicesBeans = devicesBeansSaver.getDataList(ListDataSave.DEVICES_BEANS_SAVE_KEY, DevicesBean[].class);

        // A negative index means the UID is not among the saved devices, for example -1 from an
        // empty list, so there is no entry to edit and the screen closes.
        uidIndex = indexOfUID(uid, devicesBeans);
        if(uidIndex < 0 ){
            finish();
            return;
        }

        // connect type 0: remote connection, 2: device access point (offers Wi-Fi configuration)
        if(connect_type == 0){
            title.setText(getString(R.string.connect_to_ca_remote));
        }
        // Any connect type other than 0 or 2 leaves the title and the Wi-Fi option as the layout
        // defines them.
        if(connect_type == 2){
            mDivisionView.setVisibility(View.VISIBLE);
            configureDevices.setVisibility(View.VISIBLE);
        }


        DevicesBean currentDevices = devicesBeans.get(uidIndex);
        passwordEdittext.setText(currentDevices.getPassword());
    }

    private void initView() {
        btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
        passwordEdittext = findViewById(R.id.password_edittext);
        passwordEdittext.setOnClickListener(this);
        btnConnect = findViewById(R.id.btn_connect);
        btnConnect.setOnClickListener(this);
        configureDevices = findViewById(R.id.configure_devices);
        configureDevices.setOnClickListener(this);
        title = findViewById(R.id.title);
        mDivisionView = findViewById(R.id.division_view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_connect:
                connect();
                break;
            case R.id.btn_close:
                finish();
                break;
            case R.id.configure_devices:
                configureWIFI();
                break;
        }
    }

    /**
     * An empty password only shows a toast; otherwise the password is stored and saved before any
     * open attempt, so it is kept even if opening fails.
     */
    private void connect() {
        String password = passwordEdittext.getText().toString();
        if(TextUtils.isEmpty(password)){
            Toast.makeText(this, getString(R.string.please_enter_available_password), Toast.LENGTH_SHORT).show();
        }else{
            devicesBeans.get(uidIndex).setPassword(password);
            devicesBeansSaver.saveDataList(ListDataSave.DEVICES_BEANS_SAVE_KEY,devicesBeans);
            Devices currentConnectDev = ((MyApplication)getApplication()).getCurrentConnectDevices();
            // With no current device, or one already released, a new device is opened; a current
            // device not yet released is released and reported as busy, nothing opens, and the
            // user must tap again.
            if(currentConnectDev != null){
                if(currentConnectDev.isRelease()){
                    Devices dev = DevicesHub.open("tutk://uid="+ devicesBeans.get(uidIndex).getUid()
                            + "&password=" + devicesBeans.get(uidIndex).getPassword());
                    // A null result leaves the application's current device unchanged and keeps
                    // this screen open.
                    if(dev == null){
                        Log.e("DevicesHUB","打开设备失败，请检查url或者gradle dependence");
                        return;
                    }
                    ((MyApplication)getApplication()).setCurrentConnectDevices(dev);
                    startActivity(new Intent(this, ControlActivity.class));
                    finish();
                }else{
                    Toast.makeText(this, getString(R.string.devices_busy), Toast.LENGTH_SHORT).show();
                    currentConnectDev.release();
                    return;
                }
            }else{
                Devices dev = DevicesHub.open("tutk://uid="+ devicesBeans.get(uidIndex).getUid()
                        + "&password=" + devicesBeans.get(uidIndex).getPassword());
                if(dev == null){
                    Log.e("DevicesHUB","打开设备失败，请检查url或者gradle dependence");
                    return;
                }
                ((MyApplication)getApplication()).setCurrentConnectDevices(dev);
                startActivity(new Intent(this, ControlActivity.class));
                finish();
            }
        }
    }

    /**
     * Follows the same steps as connect(), but on success it starts the Wi-Fi configuration screen
     * with IS_CONNECT_FLAG set to true instead of ControlActivity.
     */
    private void configureWIFI() {
        String password = passwordEdittext.getText().toString();
        if(TextUtils.isEmpty(password)){
            Toast.makeText(this, getString(R.string.please_enter_available_password), Toast.LENGTH_SHORT).show();
        }else{
            devicesBeans.get(uidIndex).setPassword(password);
            devicesBeansSaver.saveDataList(ListDataSave.DEVICES_BEANS_SAVE_KEY,devicesBeans);
            Devices currentConnectDev = ((MyApplication)getApplication()).getCurrentConnectDevices();
            if(currentConnectDev != null){
                if(currentConnectDev.isRelease()){
                    Devices dev = DevicesHub.open("tutk://uid="+ devicesBeans.get(uidIndex).getUid()
                            + "&password=" + devicesBeans.get(uidIndex).getPassword());
                    if(dev == null){
                        Log.e("DevicesHUB","打开设备失败，请检查url或者gradle dependence");
                        return;
                    }
                    ((MyApplication)getApplication()).setCurrentConnectDevices(dev);
                    Intent intent = new Intent(this, ConfigureDevicesWIFIActivity.class);
                    intent.putExtra(ConfigureDevicesWIFIActivity.IS_CONNECT_FLAG, true);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(this, getString(R.string.devices_busy), Toast.LENGTH_SHORT).show();
                    currentConnectDev.release();
                    return;
                }
            }else{
                Devices dev = DevicesHub.open("tutk://uid="+ devicesBeans.get(uidIndex).getUid()
                        + "&password=" + devicesBeans.get(uidIndex).getPassword());
                if(dev == null){
                    Log.e("DevicesHUB","打开设备失败，请检查url或者gradle dependence");
                    return;
                }
                ((MyApplication)getApplication()).setCurrentConnectDevices(dev);
                Intent intent = new Intent(this, ConfigureDevicesWIFIActivity.class);
                intent.putExtra(ConfigureDevicesWIFIActivity.IS_CONNECT_FLAG, true);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Linear scan that returns the position of the first bean whose UID equals device_uid, or -1
     * when none match or the list is empty; Objects.equals lets a bean with a null UID be compared
     * without error.
     */
    private static int indexOfUID(String device_uid, List<DevicesBean> beans) {
        int index = 0;
        for (DevicesBean info : beans) {
            if (Objects.equals(device_uid, info.getUid())) {
                return index;
            }
            index++;
        }

        return -1;
    }
}
