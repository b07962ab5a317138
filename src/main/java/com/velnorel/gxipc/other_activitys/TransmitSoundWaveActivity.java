/*
 * Sends the SSID and password given in the intent as sound, so a nearby device can pick them up,
 * while a ripple animation plays. A one-second timer first plays a voice prompt. After that, every
 * five seconds it plays the encoded credentials, alternating between a high and a low frequency
 * band. Disposing the timer, which onStop does, stops the player and releases the SoundPool, so
 * leaving the screen ends the sound.
 */
package com.velnorel.gxipc.other_activitys;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.velnorel.acousticcommunicator.encoder.DataEncoder;
import com.velnorel.acousticcommunicator.encoder.VoicePlayer;
import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.R;
import com.skyfishjy.library.RippleBackground;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class TransmitSoundWaveActivity extends BaseActivity implements View.OnClickListener {

    private RippleBackground rippleBackground;
    private Button btnStopConfigure;
    private Disposable transmitSoundWaveTask;
    private String ssid;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ssid = getIntent().getStringExtra(ConfigureDevicesWIFIActivity.SSID);
        password = getIntent().getStringExtra(ConfigureDevicesWIFIActivity.PASSWORD);

        // Both values are required. Without them the screen closes before any sound resources are
        // created.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password)) {
            finish();
            return;
        }


        setContentView(R.layout.activity_transmit_sound_wave);
        initView();
        rippleBackground.startRippleAnimation();
        final VoicePlayer player = new VoicePlayer();
        // The pool holds up to two streams and carries the prompt clip. SoundPool loads the clip
        // asynchronously, and the first tick comes one second later.
        final SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        final int voiceTipsID = soundPool.load(this, R.raw.voice_tip, 1);
        // Emits 0 after one second, then 1, 2, 3 and so on each second. The work runs on the io
        // scheduler, so encoding and playback stay off the UI thread.
        transmitSoundWaveTask = Observable.interval(1, 1, TimeUnit.SECONDS)
                .unsubscribeOn(Schedulers.io())
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        player.stop();
                        soundPool.stop(voiceTipsID);
                        soundPool.release();
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        //5秒推频率
                        if (aLong == 0) {
                            soundPool.play(voiceTipsID, 1, 1, 1, 0, 1);
                        } else if (aLong % 10 == 0) {
                            // Multiples of 10 are tested before multiples of 5, because every
                            // multiple of 10 is also a multiple of 5. Ticks 10, 20, 30 and so on
                            // therefore use this band of 19 tones, from 15000 to 18600 Hz.
                            player.setFreqs(new int[]{
                                    15000,15200,15400,15600,15800,
                                    16000,16200,16400,16600,16800,
                                    17000,17200,17400,17600,17800,
                                    18000,18200,18400,18600
                            });
                            player.play(DataEncoder.encodeSSIDWiFi(ssid, password), 1, 0);
                        } else if (aLong % 5 == 0) {
                            // Ticks 5, 15, 25 and so on use this lower band of 19 tones, from 4000
                            // to 7800 Hz. Ticks that are not multiples of 5 send nothing.
                            player.setFreqs(new int[]{
                                    4000,4200,4600,4800,
                                    5000,5200,5400,5600,5800,
                                    6000,6200,6400,6600,6800,
                                    7000,7200,7400,7600,7800
                            });
                            player.play(DataEncoder.encodeSSIDWiFi(ssid, password), 1, 0);
                        }
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The task is null when onCreate returned early. Disposing it triggers the doOnDispose
        // cleanup.
        if (transmitSoundWaveTask != null && !transmitSoundWaveTask.isDisposed())
            transmitSoundWaveTask.dispose();
    }

    private void initView() {
        rippleBackground = findViewById(R.id.ripple_background);
        btnStopConfigure = findViewById(R.id.btn_stop_configure);
        btnStopConfigure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_stop_configure:
                finish();
                break;
        }
    }
}
