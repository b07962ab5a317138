/*
 * Plays the connected device's video stream full screen, with the screen kept on. The device is
 * looked up once on creation. Each onResume attaches the device's video source to the player and
 * starts it, and onPause stops playback, so video runs only while the screen is in front.
 */
package com.velnorel.gxipc.other_activitys;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.MyApplication;
import com.velnorel.gxipc.R;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;

public class PlayBackActivity extends AppCompatActivity {

    private View mBackBtn;
    private IjkVideoView mIjkplayer;
    private Devices devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏显示，保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The title and window flags are applied before setContentView, because Android requires
        // requestWindowFeature to be called before content is set.
        setContentView(R.layout.activity_play_back);
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayBackActivity.this.finish();
            }
        });
        mIjkplayer = findViewById(R.id.ijkplayer);
        devices = ((MyApplication) getApplication()).getCurrentConnectDevices();
        // With no connected device only a toast is shown. The screen stays open, and onResume
        // never starts the player.
        if (devices == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (devices != null){
            mIjkplayer.setVideoCommunicator(devices.getVideoCommunicator());
            mIjkplayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIjkplayer.stopPlayback();
    }
}
