/*
 * Collects a remote device ID typed by the user and adds it to the device list kept in
 * ListDataSave. The Finish button stores the ID unless the field is empty or a device with the
 * same uid is already saved, and a toast reports which case happened. The back and close buttons
 * only finish the screen.
 */
package com.velnorel.gxipc.other_activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.devices_activity.recycleview.DevicesBean;
import com.velnorel.gxipc.util.ListDataSave;

import java.util.List;
import java.util.Objects;

import qiu.niorgai.StatusBarCompat;

public class TypeRemoteIDActicvity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private Button btnClose;
    private EditText remoteIdEdittext;
    private Button btnFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_remote_id);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));
        initView();
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
        remoteIdEdittext = findViewById(R.id.remote_id_edittext);
        remoteIdEdittext.setOnClickListener(this);
        btnFinish = findViewById(R.id.btn_finish);
        btnFinish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_finish:
                saveRemoteID();
                break;
        }
    }

    private void saveRemoteID() {
        String remoteID = remoteIdEdittext.getText().toString();
        // An empty field is ignored without a message. The text is not trimmed, so " abc" and
        // "abc" count as different IDs.
        if (remoteID.equals("")){
            return;
        }
        ListDataSave listDataSave = new ListDataSave(this,ListDataSave.DEVICES_BEANS_SAVE_TABLE_NAME);
        List<DevicesBean> devicesBeans =
                listDataSave.getDataList(ListDataSave.DEVICES_BEANS_SAVE_KEY, DevicesBean[].class);
        int index = -1;
        int count = 0;
        // Scans the whole list and keeps the position of the last bean whose uid equals the typed
        // ID; -1 means no bean matched.
        for (DevicesBean bean  :
                devicesBeans) {
            if (Objects.equals(remoteID,bean.getUid())){
                index = count;
            }
            count++;
        }
        if (index < 0){
            // The new bean carries only the uid. The whole list, with the bean appended, is
            // written back under the same key, and the screen stays open for another entry.
            DevicesBean newRemoteDevice = new DevicesBean();
            newRemoteDevice.setUid(remoteID);
            devicesBeans.add(newRemoteDevice);
            listDataSave.saveDataList(ListDataSave.DEVICES_BEANS_SAVE_KEY,devicesBeans);
            Toast.makeText(this, getString(R.string.save_successfully), Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this, getString(R.string.uid_already_exist), Toast.LENGTH_SHORT).show();
        }
    }
}
