/*
 * Screen that shows known devices in a three-column grid and refreshes them through UDP discovery.
 * Saved entries are loaded with connection type 0. Each UID that DevicesUIDReceiver reports sets
 * its entry to type 2 while the phone is on the device Wi-Fi and to type 1 otherwise, and a UID
 * not yet in the list is appended and saved. A scan runs on every onStart and on each press of the
 * refresh button, and onStop ends it. A tap opens ConnectDevicesActivity once permissions are
 * granted, and a long press copies the UID.
 */
package com.velnorel.gxipc.devices_activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.MyApplication;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.devices_activity.recycleview.DevicesBean;
import com.velnorel.gxipc.devices_activity.recycleview.DevicesListAdapter;
import com.velnorel.gxipc.other_activitys.ConnectDevicesActivity;
import com.velnorel.gxipc.other_activitys.HelpActivity;
import com.velnorel.gxipc.other_activitys.SelectAddModeActivity;
import com.velnorel.gxipc.util.ListDataSave;
import com.velnorel.gxipc.util.NetworkUtils;

import java.util.List;
import java.util.Objects;

import qiu.niorgai.StatusBarCompat;

public class DevicesActivity extends BaseActivity implements View.OnClickListener {

    private Button devicesHelp, devicesRefresh, devicesAdd;

    private RecyclerView devicesRecycleView;

    /**
     * The adapter is given this same list instance, so the list must be changed in place
     * (clear/addAll) for notifyDataSetChanged to show the changes.
     */
    private List<DevicesBean> devicesBeans;
    private DevicesListAdapter devicesListAdapter;

    private ListDataSave devicesBeansSaver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_devices);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));

        initView();

        devicesBeansSaver = new ListDataSave(this, ListDataSave.DEVICES_BEANS_SAVE_TABLE_NAME);
        devicesBeans = devicesBeansSaver.getDataList(ListDataSave.DEVICES_BEANS_SAVE_KEY, DevicesBean[].class);
        // Saved entries stay at type 0 until a discovery reply raises them.
        for(DevicesBean devicesBean : devicesBeans){
            devicesBean.setConnectionType(0);
        }

        devicesListAdapter = new DevicesListAdapter(this, devicesBeans);
        devicesListAdapter.setItemClickListener(new DevicesListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, List<DevicesBean> data, int position) {
                // Permissions are requested on every tap. Only onGranted opens the connection
                // screen, and a denial leaves the user on this list.
                Acp.getInstance(DevicesActivity.this).request(new AcpOptions.Builder()
                        .setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .build(), new AcpListener() {
                    @Override
                    public void onGranted() {
                        Intent intentConnect = new Intent(DevicesActivity.this, ConnectDevicesActivity.class);
                        // The UID and type are read from devicesBeans, the list handed to the
                        // adapter.
                        intentConnect.putExtra(ConnectDevicesActivity.UID, devicesBeans.get(position).getUid());
                        intentConnect.putExtra(ConnectDevicesActivity.CONNECTTYPE, devicesBeans.get(position).getConnectionType());
                        startActivity(intentConnect);
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }
                });
            }

            @Override
            public void onItemLongClick(View view, List<DevicesBean> data, int position) {
                showCopyUIDDialog(data.get(position));
            }
        });
        devicesRecycleView.setLayoutManager(new GridLayoutManager(this, 3));
        devicesRecycleView.setAdapter(devicesListAdapter);

    }


    private void showCopyUIDDialog(DevicesBean devicesBean){
        new AlertDialog.Builder(this)
                .setMessage(devicesBean.getUid()+"\n\n"+ getString(R.string.uid_has_been_copied_to_the_clipboard))
                .setPositiveButton(getString(R.string.ok), null)
                .show();
        // The copy runs right after the dialog is shown, so the clipboard already holds the UID
        // while the message is on screen.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("UID", devicesBean.getUid());
        cm.setPrimaryClip(mClipData);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, for example when returning from
        // ConnectDevicesActivity, and starts a 10-second scan.
        refreshDevicesList(devicesRefresh, 10);
    }

    private void refreshDevicesList(View view, final int timeOutSecond){
        // Spins the button for the length of the scan. With 10 seconds this is 3600 degrees over
        // 10000 ms, one turn per second on average, slowing toward the end.
        RotateAnimation rotateAnimation = new RotateAnimation(0, timeOutSecond * 360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(timeOutSecond * 1000);
        rotateAnimation.setInterpolator(this,android.R.anim.decelerate_interpolator);
        // Clearing first restarts the spin when a refresh arrives while an animation is still
        // running.
        view.clearAnimation();
        view.startAnimation(rotateAnimation);


        // Reloads the saved list in place, which drops the connection types set by the previous
        // scan.
        devicesBeans.clear();
        devicesBeans.addAll(devicesBeansSaver.getDataList(ListDataSave.DEVICES_BEANS_SAVE_KEY, DevicesBean[].class));

        if(((MyApplication)getApplication()).getNetworkChangeListener().isConnectedToDevicesWIFI()){
            // Called only while the phone is on the device Wi-Fi, before the scan starts.
            NetworkUtils.checkIfNeedShowDialog(this);
        }

        for(DevicesBean devicesBean : devicesBeans){
            devicesBean.setConnectionType(0);
        }
        devicesListAdapter.notifyDataSetChanged();

        // startReceive disposes any scan still running, so repeated refreshes leave only one scan
        // active. onReceive is delivered on the main thread, which is why the adapter can be
        // touched here.
        DevicesUIDReceiver.startReceive(timeOutSecond, new DevicesUIDReceiver.ReceiverListener() {
            @Override
            public void onReceive(String receive) {
                boolean isConnectedToDevicesWIFI = ((MyApplication)getApplication()).getNetworkChangeListener().isConnectedToDevicesWIFI();
                // Entries are matched by exact UID, so a device that replies several times updates
                // one entry instead of adding duplicates.
                int pos = indexOfUID(receive, devicesBeans);
                if(pos < 0){
                    DevicesBean devicesBean = new DevicesBean();
                    devicesBean.setUid(receive);
                    // The Wi-Fi flag is read on each reply, so a network switch during the scan
                    // changes the type given to later replies.
                    if(isConnectedToDevicesWIFI){
                        devicesBean.setConnectionType(2);
                    }else {
                        devicesBean.setConnectionType(1);
                    }
                    devicesBeans.add(devicesBean);

                    // Only a new UID triggers a save. The whole list is written, including the
                    // types currently set on every entry.
                    devicesBeansSaver.saveDataList(ListDataSave.DEVICES_BEANS_SAVE_KEY, devicesBeans);
                }else{
                    if(isConnectedToDevicesWIFI){
                        devicesBeans.get(pos).setConnectionType(2);
                    }else {
                        devicesBeans.get(pos).setConnectionType(1);
                    }
                }
                devicesListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onStartFail(String failInfo) {
            }
        });
    }

    /**
     * Linear search that returns a position. Objects.equals also matches a null UID, and -1 means
     * no entry has the UID.
     */
    private static int indexOfUID(String uid, List<DevicesBean> devicesBeans){
        int i = 0;
        for(DevicesBean devicesBean : devicesBeans){
            if(Objects.equals(uid, devicesBean.getUid())){
                return i;
            }
            i++;
        }
        return -1;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here closes the discovery socket while the screen is hidden, and onStart begins
        // a new scan.
        DevicesUIDReceiver.stop();
    }

    private void initView() {
        devicesHelp = findViewById(R.id.devices_help);
        devicesHelp.setOnClickListener(this);
        devicesRefresh = findViewById(R.id.devices_refresh);
        devicesRefresh.setOnClickListener(this);
        devicesRecycleView = findViewById(R.id.devices_recycle_view);
        devicesRecycleView.setOnClickListener(this);
        devicesAdd = findViewById(R.id.devices_add);
        devicesAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.devices_help:
                    Intent intent = new Intent(this,HelpActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack when help opens.
                    finish();
                break;
            case R.id.devices_refresh:
                refreshDevicesList(devicesRefresh, 10);
                break;
            case R.id.devices_add:
                Intent intentAdd = new Intent(this, SelectAddModeActivity.class);
                startActivity(intentAdd);
                break;
            default:
                break;
        }
    }
}
