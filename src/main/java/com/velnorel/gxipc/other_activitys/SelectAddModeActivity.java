/*
 * Lets the user choose how to add a device. A local device is configured over Wi-Fi through
 * ConfigureDevicesWIFIActivity, and a remote one by entering its ID in TypeRemoteIDActicvity; the
 * user can also close the screen. All three controls share this activity's click handler.
 */
package com.velnorel.gxipc.other_activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.R;

import qiu.niorgai.StatusBarCompat;

public class SelectAddModeActivity extends BaseActivity implements View.OnClickListener {

    private Button btnClose;
    private LinearLayout addLocalDevices;
    private View addRemoteDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_add_mode);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));
        initView();
    }

    private void initView() {
        btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
        addLocalDevices = findViewById(R.id.add_local_devices);
        addLocalDevices.setOnClickListener(this);
        addRemoteDevices = findViewById(R.id.add_remote_devices);
        addRemoteDevices.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The chosen flow starts on top of this screen, which stays in the back stack, so
        // returning from that flow lands back here.
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.add_local_devices:
                startActivity(new Intent(this, ConfigureDevicesWIFIActivity.class));
                break;
            case R.id.add_remote_devices:
                startActivity(new Intent(this, TypeRemoteIDActicvity.class));
                break;
        }
    }
}
