/*
 * Shows live video from the device the application reports as connected and drives that device
 * from the screen: joystick moves, buttons and toggles become calls on an RxTx protocol object,
 * while a command channel reports battery state and connection errors. onCreate fetches the device
 * and builds every helper from it; if no device is connected it returns early and leaves those
 * fields null, which is why later handlers test for null before use. onResume starts video, the
 * protocol's timed sending, optional audio and the command connection, and onPause stops most of
 * them and unchecks the stateful toggles. Recording time and the scripted demo each run on an
 * RxJava interval whose Disposable is kept in a field so it can be cancelled.
 */
package com.velnorel.gxipc.other_activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.guanxukeji.drone_rocker.ControlListener;
import com.guanxukeji.drone_rocker.ControlPanel;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.Constants;
import com.velnorel.gxipc.MyApplication;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.player_speaker.Player;
import com.velnorel.gxipc.player_speaker.Speaker;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.rxtxcarprotocol.RxTxProtocolFactory;
import com.velnorel.rxtxcarprotocol.base.RxTxProtocol;
import com.tutk.IOTC.AVAPIs;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

/**
 * Acts as click, checked-change and touch listener for its own views; initView registers it, and
 * each handler dispatches on the view id.
 */
public class ControlActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    private Devices devices;
    private RxTxProtocol rxTxProtocol;
    private ImageView mBattery, mCharging;
    private TextView mRecordTimeText;
    private ToggleButton mAudio, mToggle720p, mToggleVR;
    private ToggleButton mBtnGravity, mBtnShowMusicList, mBtnLight, mBtnRecord, mBtnRecharge, mBtnVoice, mAutoDemonstrationToggle;
    private Button mBtnChangeCar, mBtnLock, mBtnSetting, mBtnCameraDown, mBtnCameraUp, mBtnTakephoto;
    private Spinner mMusicSpinner;
    private IjkVideoView mIjkplayer;
    private ControlPanel mRockerControl;
    private Player audioPlayer;
    private SoundPool mSoundPool;
    private int shutterSoundID;
    private Speaker speaker;
    private CMDCommunicator cmdCommunicator;
    /**
     * Handles for the running record-time counter and the demo script; each is disposed before
     * being replaced, so at most one of each runs.
     */
    private Disposable countRecordTimeTask, autoDemonstrationTask;
    /**
     * Set and cleared by the window attach callbacks; showError reads it so a dialog is only built
     * while the window is attached.
     */
    private boolean isAttachedToWindow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);//去标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//全屏、屏幕常亮
        setContentView(R.layout.activity_control);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));

        // Views must be bound before the device check, because later lifecycle methods use
        // mIjkplayer and the toggles even when no device is connected.
        initView();

        devices = ((MyApplication) getApplication()).getCurrentConnectDevices();
        if (devices == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
            return;
        }
        // Setting the toggle here also fires onCheckedChanged, but that case returns at once
        // because the button is not pressed, so no second quality command is sent.
        devices.getVideoCommunicator().setVideoDefaultQuality(2);
        mToggle720p.setChecked(true);
        // Room for up to 100 simultaneous streams on the music stream; only the shutter sound is
        // loaded into it.
        mSoundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 0);
        shutterSoundID = mSoundPool.load(this, R.raw.shutter, 0);
        audioPlayer = new Player(devices.getAudioCommunicator());
        speaker = new Speaker(devices.getSpeakCommunicator());
        cmdCommunicator = devices.getCMDCommunicator();
        // The protocol object is created only after the null check, so a non-null rxTxProtocol
        // implies devices is non-null as well.
        rxTxProtocol = RxTxProtocolFactory.createByName("IPCCarProtocol", devices.getRxTxCommunicator());

        mRockerControl.setControlListener(new ControlListener() {

            @Override
            public void onRockerAction(float circleX, float circleY) {
                // Values within 30 of zero on either axis count as a dead zone and send 0; for
                // example circleX 25 sends accelerator 0, while circleX -45 sends -45 unchanged.
                if (circleX > 30 || circleX < -30) {
                    rxTxProtocol.setAccelerator(circleX);
                } else {
                    rxTxProtocol.setAccelerator(0);
                }

                if (circleY > 30 || circleY < -30) {
                    rxTxProtocol.setDirection(circleY);
                } else {
                    rxTxProtocol.setDirection(0);
                }
            }

            @Override
            public void onReplayTrackAction(float circleX, float circleY) {

            }

            @Override
            public void onReplayTrackActionCancel() {

            }
        });

        mIjkplayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer imp, int what, int extra) {
                Log.e("mIjkplayer", "onError: " + what);
                // Returning true marks the error as handled; the only other effect is the log
                // line.
                return true;
            }
        });

        mMusicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 stands for "no music", so choosing it stops playback instead of
                // looking up a file.
                if (position == 0) {
                    speaker.stopPlayMusic();
                    return;
                }
                String musicName = getResources().getStringArray(R.array.music_name)[position] + ".mp3";
                speaker.startPlayMusic(ControlActivity.this, "file:///android_asset/mp3/" + musicName, new Speaker.OnFailCallback() {
                    @Override
                    public void fail() {
                        // Resetting to position 0 re-enters onItemSelected, which calls
                        // stopPlayMusic.
                        mMusicSpinner.setSelection(0, true);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mIjkplayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                try {
                    // Only pauses the callback thread for 10 ms; an interrupt is printed and
                    // otherwise ignored.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The video communicator is attached only when a device exists, yet start is still called
        // on the player either way.
        if (devices != null) {
            mIjkplayer.setRender(0);
            devices.getVideoCommunicator().setPlaybackUrl(null);
            mIjkplayer.setVideoCommunicator(devices.getVideoCommunicator());
        }
        mIjkplayer.start();
        if (rxTxProtocol != null) {
            // The RxTx link is connected before timed sending starts, and onPause undoes the two
            // in reverse order.
            devices.getRxTxCommunicator().connect();
            rxTxProtocol.startAutomaticTimingSend(200);
        }
        // Listening resumes only if the audio toggle was left checked; audioPlayer is null when no
        // device was connected.
        if (audioPlayer != null && mAudio.isChecked()) {
            audioPlayer.startPlay(null);
        }

        if (cmdCommunicator != null) {
            // The battery callback is installed on every resume and cleared in onPause, so updates
            // reach the views only while the screen is in front.
            cmdCommunicator.setBatteryMsgCallback(new CMDCommunicator.OnExecuteCMDResult() {
                @Override
                public void onResult(int code, final String response) {
                    // The views are updated on the UI thread; the response must hold a PARAM
                    // object with electric_quantity and electric_charge, otherwise the exception
                    // is printed and the icons keep their previous state.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(response).getJSONObject("PARAM");
                                int battery = jsonObject.getInt("electric_quantity");
                                int charging = jsonObject.getInt("electric_charge");
                                // The raw quantity becomes the drawable level, and a charge value
                                // of exactly 1 shows the charging icon; any other value hides it.
                                mBattery.setImageLevel(battery);
                                mCharging.setVisibility(charging == 1 ? View.VISIBLE : View.INVISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            cmdCommunicator.setConnectResultCallback(new ConnectResultCallback() {
                @Override
                public void onConnectSuccess(int code, String message) {

                }

                @Override
                public void onConnectFail(int errorCode, String message) {
                    // A wrong password is shown as such, and video is stopped. Other codes
                    // are shown with the number appended.
                    if (errorCode == AVAPIs.AV_ER_WRONG_VIACCOUNT_OR_PASSWORD) {
                        showError(getString(R.string.error_tips_password_error));
                        mIjkplayer.stopPlayback();
                    } else {
                        showError(getString(R.string.error_tips_unknown) + " " + errorCode);
                    }
                }
            });
            // Connecting after both callbacks are set means connection failures reach
            // onConnectFail below.
            cmdCommunicator.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uncheckings further down run their listeners: voice stops talking, the spinner's
        // position 0 stops music, and the demo toggle disposes its task, which sends the stop
        // commands.
        mIjkplayer.stopPlayback();
        if (rxTxProtocol != null) {
            rxTxProtocol.stopAutomaticTimingSend();
            devices.getRxTxCommunicator().disconnect();
        }
        if (cmdCommunicator != null) {
            // Clearing the callback keeps battery messages from touching views while the screen is
            // paused.
            cmdCommunicator.setBatteryMsgCallback(null);
        }
        mBtnVoice.setChecked(false);
        mMusicSpinner.setSelection(0, false);
        mAutoDemonstrationToggle.setChecked(false);
        if (speaker != null) {
            speaker.stopPlayMusic();
            speaker.stopRecord();
        }
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
        }
    }

    @Override
    public void finish() {
        // Called by the change-car button; the command channel is disconnected and the device
        // released here, not in onPause, so a paused screen keeps its connection.
        super.finish();
        if (cmdCommunicator != null) {
            cmdCommunicator.disconnect();
        }
        if (devices != null) {
            devices.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording and its timer end with the screen; unchecking stops both.
        mBtnRecord.setChecked(false);
        if (mSoundPool != null) {
            // mSoundPool is only created when a device was connected, hence the null check.
            mSoundPool.release();
        }
    }

    private void initView() {
        mIjkplayer = findViewById(R.id.ijkplayer);
        mBtnChangeCar = findViewById(R.id.btn_change_car);
        mBtnChangeCar.setOnClickListener(this);
        mBtnGravity = findViewById(R.id.btn_gravity);
        mBtnGravity.setOnCheckedChangeListener(this);
        mBtnShowMusicList = findViewById(R.id.btn_show_music_list);
        mBtnShowMusicList.setOnCheckedChangeListener(this);
        mBtnLock = findViewById(R.id.btn_lock);
        mBtnLock.setOnClickListener(this);
        mBtnLight = findViewById(R.id.btn_light);
        mBtnLight.setOnCheckedChangeListener(this);
        mBtnSetting = findViewById(R.id.btn_setting);
        mBtnSetting.setOnClickListener(this);
        mBtnCameraDown = findViewById(R.id.btn_camera_down);
        mBtnCameraDown.setOnTouchListener(this);
        mBtnRecord = findViewById(R.id.btn_record);
        mBtnRecord.setOnCheckedChangeListener(this);
        mBtnRecharge = findViewById(R.id.btn_recharge);
        mBtnRecharge.setOnCheckedChangeListener(this);
        mBtnCameraUp = findViewById(R.id.btn_camera_up);
        mBtnCameraUp.setOnTouchListener(this);
        mBtnTakephoto = findViewById(R.id.btn_takephoto);
        mBtnTakephoto.setOnClickListener(this);
        mBtnVoice = findViewById(R.id.btn_voice);
        mBtnVoice.setOnCheckedChangeListener(this);
        mBattery = findViewById(R.id.battery);
        mCharging = findViewById(R.id.charging);
        mAudio = this.findViewById(R.id.audio);
        mAudio.setOnCheckedChangeListener(this);
        mToggle720p = this.findViewById(R.id.toggle_720p);
        mToggle720p.setOnCheckedChangeListener(this);
        mToggleVR = this.findViewById(R.id.toggle_vr);
        mToggleVR.setOnCheckedChangeListener(this);
        mRockerControl = findViewById(R.id.rocker_control);
        mAutoDemonstrationToggle = findViewById(R.id.auto_demonstration_toggle);
        mAutoDemonstrationToggle.setOnCheckedChangeListener(this);
        mMusicSpinner = findViewById(R.id.music_spinner);
        // The rocker, spinner and record-time text get no listener here: onCreate wires the rocker
        // and spinner after the device check, and the text is only written.
        mRecordTimeText = findViewById(R.id.record_time_text);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
    }

    private void showError(String errorInfo) {
        // Building a dialog needs an attached window, so errors arriving while detached are
        // dropped silently.
        if (!isAttachedToWindow) {
            return;
        }
        // Not cancelable, so only the OK button, whose handler does nothing beyond the default
        // dismissal, closes the dialog.
        new AlertDialog.Builder(this).setMessage(errorInfo).
                setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).setCancelable(false).show();
    }


    /**
     * Driven by the record toggle's checked state, so every stop path, including the error
     * callbacks, works by unchecking the button.
     */
    private void toggleRecord(final ToggleButton recordButton, boolean checked) {
        if (!checked) {
            mIjkplayer.stopRecord();
            stopCountRecordTime();
        } else {
            if (!mIjkplayer.isPlaying()) {
                // Without a playing stream there is nothing to record; unchecking re-enters with
                // false, which calls stopRecord and hides the timer, both harmless here.
                recordButton.setChecked(false);
                return;
            }
            // The visible counter starts before the encoder, so it counts from the moment of the
            // tap.
            startCountRecordTime();
            final String path = Constants.generateVideoName(Constants.getMediaPath(ControlActivity.this));
            // Fixed 1280 by 720 output with a size argument of 5 * 1024 * 1024, that is 5,242,880.
            mIjkplayer.startRecord(1280, 720, 5 * 1024 * 1024, path, new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
                @Override
                public void onEncodingProcessNotFinishErro() {
                    // Encoder callbacks may arrive off the UI thread, so the button is reset
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordButton.setChecked(false);
                        }
                    });
                }

                @Override
                public void onEncoderErro(String erroInfo) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordButton.setChecked(false);
                            Toast.makeText(ControlActivity.this, getString(R.string.record_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFinish() {
                    // Scanning the finished file makes it visible to gallery apps through the
                    // media store.
                    MediaScannerConnection.scanFile(ControlActivity.this, new String[]{path}, null, null);
                }
            });
        }
    }

    private void takePhoto() {
        // Nothing is captured and no shutter sound plays unless the stream is playing.
        if (!mIjkplayer.isPlaying()) {
            return;
        }
        // Full volume on both channels, priority 0, no loop, normal rate.
        mSoundPool.play(shutterSoundID, 1, 1, 0, 0, 1);
        String path = Constants.generatePicName(Constants.getMediaPath(this));
        mIjkplayer.capture(path, 1280, 720);
        // The path is scanned right after capture returns, so it shows up in the media store.
        MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
    }

    private void autoDemonstration(final ToggleButton toggleButton, boolean checked) {
        // Disposing fires doOnDispose below, which zeroes speed, direction and camera motion and
        // turns the light off.
        if (!checked) {
            if (autoDemonstrationTask != null) {
                autoDemonstrationTask.dispose();
            }
            return;
        }
        // The demo refuses to start without a connected RxTx link and flips its toggle back off.
        if (rxTxProtocol == null || !devices.getRxTxCommunicator().isConnected()) {
            toggleButton.setChecked(false);
            return;
        }
        if (autoDemonstrationTask != null) {
            // Re-checking while a run is active restarts the script from tick 0.
            autoDemonstrationTask.dispose();
        }
        // Scripted demo on 500 ms ticks: light on at tick 1, forward 70 at tick 2, reverse at 11,
        // turn one way at 20 and the other at 29, stop turning and camera up at 38, camera down at
        // 43, light off at 44. Each drive phase lasts 9 ticks (4.5 s), and the whole run takes
        // about 22.5 s. However it ends, the car stops, the camera holds and the light goes off.
        autoDemonstrationTask = Observable.interval(500, TimeUnit.MILLISECONDS).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                if (rxTxProtocol != null) {
                    rxTxProtocol.setAccelerator(0);
                    rxTxProtocol.setDirection(0);
                    rxTxProtocol.setCameraPositionValue(0);
                    rxTxProtocol.setOpenLight(false);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                // Ending is done by unchecking the toggle, which re-enters autoDemonstration with
                // false and disposes this subscription, so the cleanup action runs on every ending
                // path.
                if (rxTxProtocol == null || !devices.getRxTxCommunicator().isConnected() || aLong >= 45) {
                    toggleButton.setChecked(false);
                    return;
                }
                if (aLong == 1) {
                    rxTxProtocol.setOpenLight(true);
                }
                if (aLong == 2) {
                    rxTxProtocol.setAccelerator(70);
                }
                if (aLong == 11) {
                    rxTxProtocol.setAccelerator(-70);
                }
                if (aLong == 20) {
                    rxTxProtocol.setAccelerator(0);
                    rxTxProtocol.setDirection(-70);
                }
                if (aLong == 29) {
                    rxTxProtocol.setDirection(70);
                }
                if (aLong == 38) {
                    rxTxProtocol.setDirection(0);
                    rxTxProtocol.setCameraPositionValue(1);
                }
                if (aLong == 43) {
                    rxTxProtocol.setCameraPositionValue(-1);
                }
                if (aLong == 44) {
                    rxTxProtocol.setOpenLight(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_car:
                finish();
                break;
            case R.id.btn_setting:
                startActivity(new Intent(this, ConfigureDevicesActivity.class));
                break;
            case R.id.btn_takephoto:
                takePhoto();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing the up or down button starts the camera moving with 1 or -1, and releasing any
        // touch sends 0 to stop it, so the camera moves only while a finger is held.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
            switch (v.getId()) {
                case R.id.btn_camera_up:
                    if (rxTxProtocol != null)
                        rxTxProtocol.setCameraPositionValue(1);
                    break;
                case R.id.btn_camera_down:
                    if (rxTxProtocol != null)
                        rxTxProtocol.setCameraPositionValue(-1);
                    break;
            }
            // Returning true consumes both press and release, so these two buttons never produce a
            // click.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
            if (rxTxProtocol != null)
                rxTxProtocol.setCameraPositionValue(0);
            return true;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.btn_recharge:
                if (rxTxProtocol == null) {
                    return;
                }
                // The toggle state is sent straight to the device; nothing here reads back whether
                // it took effect.
                rxTxProtocol.setAutoCharge(isChecked);
                break;
            case R.id.btn_light:
                if (rxTxProtocol == null) {
                    return;
                }
                rxTxProtocol.setOpenLight(isChecked);
                break;
            case R.id.btn_gravity:
                // Hands steering over to the accelerometer inside the rocker view, or back, with
                // no callback.
                mRockerControl.turnOnTheAccelerometerController(isChecked, null);
                break;
            case R.id.btn_record:
                toggleRecord(mBtnRecord, isChecked);
                break;
            case R.id.auto_demonstration_toggle:
                autoDemonstration(mAutoDemonstrationToggle, isChecked);
                break;
            case R.id.btn_show_music_list:
                mMusicSpinner.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                // 隐藏音频列表时停止正在播放的音频！ 不应用户操作一个隐藏的视图
                if (!isChecked) {
                    // Selecting position 0 triggers the spinner listener, which stops the music.
                    mMusicSpinner.setSelection(0);
                }
                break;
            case R.id.audio:
                if (audioPlayer == null) {
                    return;
                }
                if (isChecked) {
                    // If listening cannot start, the fail callback unchecks the toggle, which
                    // comes back here and calls stopPlay.
                    audioPlayer.startPlay(new Player.OnPlayFailCallback() {
                        @Override
                        public void fail() {
                            mAudio.setChecked(false);
                        }
                    });
                } else {
                    audioPlayer.stopPlay();
                }
                break;
            case R.id.toggle_720p:
                // isPressed is false for programmatic changes such as the setChecked in onCreate
                // and the revert below, so only a user tap sends a quality command, and a revert
                // cannot loop.
                if (!buttonView.isPressed()) {
                    return;
                }
                mIjkplayer.setRender(0);
                if (cmdCommunicator != null) {
                    // Checked sends quality 2 and unchecked sends 1; a negative result code puts
                    // the toggle back to its previous state.
                    cmdCommunicator.setVideoQuality(false, 5, isChecked ? 2 : 1, new CMDCommunicator.OnExecuteCMDResult() {
                        @Override
                        public void onResult(int code, String response) {
                            if (code < 0) {
                                mToggle720p.setChecked(!isChecked);
                            }
                        }
                    });
                }
                break;
            case R.id.toggle_vr:
                mIjkplayer.setVRMode(isChecked);
                break;
            case R.id.btn_voice:
                if (speaker == null) {
                    return;
                }
                if (isChecked) {
                    // A failed start unchecks the toggle, which re-enters here with false and
                    // calls stopRecord.
                    speaker.startRecord(new Speaker.OnFailCallback() {
                        @Override
                        public void fail() {
                            mBtnVoice.setChecked(false);
                        }
                    });
                } else {
                    speaker.stopRecord();
                }
                break;
        }
    }

    private void startCountRecordTime() {
        // Disposing any earlier counter keeps two timers from writing the same text.
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        mRecordTimeText.setText("00:00");
        mRecordTimeText.setVisibility(View.VISIBLE);
        countRecordTimeTask = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                // interval emits 0 after the first second, so adding 1 shows elapsed seconds; tick
                // 64 shows secondToTime(65), "01:05".
                mRecordTimeText.setText(secondToTime(aLong + 1));
            }
        });
    }

    private void stopCountRecordTime() {
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        // Hiding the text also leaves the last value in place until the next start resets it to
        // 00:00.
        mRecordTimeText.setVisibility(View.INVISIBLE);
    }

    /**
     * Formats a count of seconds as "MM:SS". 125 gives "02:05"; from 6000 on the minutes grow to
     * three digits, as in "100:00".
     */
    private static String secondToTime(long second) {
        StringBuilder timeStr = new StringBuilder();
        long minutes = second / 60;
        long seconds = second % 60;
        if (minutes < 10) {
            timeStr.append("0");
        }
        timeStr.append(minutes).append(":");
        if (seconds < 10) {
            timeStr.append("0");
        }
        timeStr.append(seconds);
        return timeStr.toString();
    }

}
