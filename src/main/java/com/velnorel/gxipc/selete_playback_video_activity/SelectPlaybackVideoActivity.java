/*
 * Lists the recording files stored on the currently connected device, page by page, and lets the
 * user play or delete them. onCreate opens the device's command channel and wires a
 * PlaybackVideoDataAdapter to the list. It hands that adapter and a PlayBackVideoDataSource to an
 * MVCCoolHelper, whose refresh and load-more calls fetch file names over the channel. Tapping a
 * row sets that name as the playback URL and opens PlayBackActivity; a row's delete button asks
 * for confirmation, deletes the file remotely, then drops it from the list. onDestroy disconnects
 * the channel and releases the helper.
 */
package com.velnorel.gxipc.selete_playback_video_activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.MyApplication;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.other_activitys.PlayBackActivity;
import com.velnorel.tutkdevices.TUTKCMDCommunicator;
import com.shizhefei.mvc.IAsyncDataSource;
import com.shizhefei.mvc.MVCCoolHelper;
import com.shizhefei.mvc.MVCHelper;
import com.shizhefei.mvc.RequestHandle;
import com.shizhefei.mvc.ResponseSender;
import com.shizhefei.view.coolrefreshview.CoolRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

public class SelectPlaybackVideoActivity extends BaseActivity implements View.OnClickListener {

    private ListView fileListView;
    private CoolRefreshView refreshView;
    private Button mBtnClose;
    private MVCHelper mvcHelper;

    /**
     * Null when no device is connected; the data source then answers every request with an error
     * instead of querying.
     */
    private CMDCommunicator cmdCommunicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_select_playback_video);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));

        initView();

        Devices devices = ((MyApplication)getApplication()).getCurrentConnectDevices();

        if (devices != null) {
            cmdCommunicator = devices.getCMDCommunicator();
            // Both connect callbacks are left empty, so this screen does not react to the
            // connection result itself.
            cmdCommunicator.setConnectResultCallback(new ConnectResultCallback() {
                @Override
                public void onConnectSuccess(int ret, String message) {

                }

                @Override
                public void onConnectFail(int ret, String message) {

                }
            });
            cmdCommunicator.connect();
        }

        PlaybackVideoDataAdapter listAdapter = new PlaybackVideoDataAdapter(this);
        listAdapter.setOnDeleteClickListener(new PlaybackVideoDataAdapter.OnDeleteClickListener() {
            @Override
            public void onClick(View view, int position) {
                // devices is the local captured in onCreate; with no device there is nothing to
                // delete, so the tap is ignored.
                if(devices == null)
                    return;

                showDeleteDialog(position, devices, listAdapter);
            }
        });

        fileListView.setAdapter(listAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if(devices == null)
                    return;

                // The stored file name itself serves as the playback URL handed to the video
                // communicator before PlayBackActivity starts.
                String url = listAdapter.getData().get(position);
                devices.getVideoCommunicator().setPlaybackUrl(url);

                Intent intent = new Intent(SelectPlaybackVideoActivity.this, PlayBackActivity.class);
                startActivity(intent);
            }
        });
        mvcHelper = new MVCCoolHelper(refreshView);
        mvcHelper.setDataSource(new PlayBackVideoDataSource(cmdCommunicator));
        mvcHelper.setAdapter(listAdapter);
        // The first page is requested immediately; later pages come from the helper calling
        // loadMore on the data source.
        mvcHelper.refresh();

    }

    /**
     * Deletes only when the command channel is a TUTKCMDCommunicator; for any other channel type
     * nothing happens and no dialog is shown. The file is addressed by the name at index in the
     * adapter's list.
     */
    private void deleteRemoteFile(int index, Devices devices, PlaybackVideoDataAdapter listAdapter){
        if (devices.getCMDCommunicator() instanceof TUTKCMDCommunicator) {
            ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.please_wait),"");
            devices.getCMDCommunicator().deleteRemoteRecordFile(true, 5, listAdapter.getData().get(index), new CMDCommunicator.OnExecuteCMDResult() {
                @Override
                public void onResult(int errorCode, String message) {
                    dialog.dismiss();
                    // runOnUiThread makes the toasts and list edits run on the main thread
                    // whichever thread delivers the result.
                    SelectPlaybackVideoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(errorCode < 0){
                                Toast.makeText(SelectPlaybackVideoActivity.this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(SelectPlaybackVideoActivity.this, getString(R.string.operation_success), Toast.LENGTH_SHORT).show();
                                // Only a non-negative errorCode reaches here. The removal goes by
                                // value, so the first entry equal to that name is dropped; the
                                // adapter is refreshed in both branches.
                                listAdapter.getData().remove(listAdapter.getData().get(index));
                            }
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(cmdCommunicator != null)
            cmdCommunicator.disconnect();
        // Disconnect is skipped when no device was found in onCreate; the helper is released
        // either way.
        mvcHelper.destory();
    }

    private void initView(){
        fileListView = this.findViewById(R.id.file_list_view);
        refreshView = this.findViewById(R.id.refresh_view);
        mBtnClose = this.findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_close)
        {
            finish();
        }
    }

    /**
     * Only the positive button triggers deletion; the negative handler is empty, so cancelling
     * just closes the dialog.
     */
    private void showDeleteDialog(int index, Devices devices, PlaybackVideoDataAdapter listAdapter){
        new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_deletion)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteRemoteFile(index, devices, listAdapter);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }


    /**
     * Keeps paging state between calls: lastFileName is the cursor sent with each request, and
     * hasMore tells the helper whether loadMore may be called. refresh resets both before
     * fetching, so a pull-to-refresh starts again from the first page.
     */
    private static class PlayBackVideoDataSource implements IAsyncDataSource<List<String>>{

        final CMDCommunicator cmdCommunicator;
        String lastFileName = "";

        PlayBackVideoDataSource(CMDCommunicator cmdCommunicator){
            this.cmdCommunicator = cmdCommunicator;
        }

        @Override
        public RequestHandle refresh(ResponseSender<List<String>> responseSender) throws Exception {

            lastFileName = "";
            hasMore = true;
            return Cancelable2RequestHandle(getIpcamRecordFileList(responseSender));
        }

        @Override
        public RequestHandle loadMore(ResponseSender<List<String>> responseSender) throws Exception {

            return Cancelable2RequestHandle(getIpcamRecordFileList(responseSender));
        }

        boolean hasMore = true;
        @Override
        public boolean hasMore() {
            return hasMore;
        }

        /**
         * Returns the request's Cancelable, or null when there is no command channel, in which
         * case the error is sent at once.
         */
        private Cancelable getIpcamRecordFileList(final ResponseSender<List<String>> sender){

            if(cmdCommunicator == null){
                sender.sendError(new Exception("未连接"));
                return null;
            }
            // lastFileName is empty on the first page and otherwise the last name of the previous
            // full page. Example: a first reply with file_count 10 sets the cursor to its tenth
            // name; the next call passes it, and a reply with file_count 4 sets hasMore to false,
            // ending loading.
            return cmdCommunicator.getRemoteRecordFileList(true, 15, 10, lastFileName, new CMDCommunicator.OnExecuteCMDResult() {
                @Override
                public void onResult(int error, String response) {
                    // Any nonzero error is reported as a failure; unlike deletion, positive codes
                    // are not treated as success here.
                    if(error != 0) {
                        sender.sendError(new Exception("error:" + error));
                    }else {
                        try {
                            // The reply is read as JSON with a PARAM object holding file_count and
                            // a record_name array; a missing key or malformed text lands in the
                            // JSONException branch.
                            JSONObject jsonObject = new JSONObject(response).getJSONObject("PARAM");
                            int fileCount = jsonObject.getInt("file_count");
                            JSONArray jsonArray = jsonObject.getJSONArray("record_name");

                            List<String> fileNames = new ArrayList<>();
                            for(int i = 0; i < jsonArray.length(); i++){
                                fileNames.add(jsonArray.getString(i));
                            }

                            // Fewer than a full page means there is nothing more to load
                            if(fileCount < 10){
                                hasMore = false;
                            }else {
                                // On a full page the cursor moves to the last name received;
                                // hasMore is decided by file_count, not by the array's length.
                                lastFileName = jsonArray.getString(jsonArray.length() - 1);
                            }
                            sender.sendData(fileNames);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sender.sendError(e);
                        }

                    }
                }
            });
        }

        /**
         * Adapts the device library's Cancelable to the MVC library's RequestHandle; a null
         * cancelable is allowed, and cancelling then only clears the flag.
         */
        private RequestHandle Cancelable2RequestHandle(final Cancelable cancelable){
            return new RequestHandle() {
                // Stays true until cancle is called; completion of the request does not change it.
                boolean isRunning = true;
                @Override
                public void cancle() {
                    if(cancelable != null)
                        cancelable.cancel();
                    isRunning = false;
                }

                @Override
                public boolean isRunning() {
                    return isRunning;
                }
            };
        }
    }
}
