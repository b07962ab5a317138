/*
 * Shows the help screen, with links back to the device list, to the manual and to the media
 * folder, plus one radio button per language. On creation it ticks the button whose locale equals
 * the stored locale, or the device default when none is stored. Ticking a button passes its locale
 * to setLanguage, which stores it and restarts this screen. The media folder opens only after the
 * storage permission request is granted.
 */
package com.velnorel.gxipc.other_activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.Constants;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.devices_activity.DevicesActivity;
import com.velnorel.gxipc.media_file_activity.MediaFileActivity;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import qiu.niorgai.StatusBarCompat;

public class HelpActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button mBtnBack;
    private Button mBtnManual;
    private Button mBtnFolder;
    /**
     * onCreate and onCheckedChanged each map these buttons to locales. Locale.CHINA and
     * Locale.SIMPLIFIED_CHINESE are the same zh_CN value, so the China mapping agrees in both
     * places.
     */
    private RadioButton mChina,mAmerica,mJapan,mSpain,mRussia,mChinaHk,mKorea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));
        // initView must run before the checks below, because it fills these fields. It also
        // attaches this activity as their listener, so each setChecked below also fires
        // onCheckedChanged.
        initView();
        Locale locale = Constants.loadLocale(this);
        // When no locale is stored, the device default is matched instead. Equality compares
        // language, country and variant, so a default of en_US matches no button, since
        // Locale.ENGLISH is bare en, and nothing is ticked.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (Objects.equals(locale,Locale.SIMPLIFIED_CHINESE)){
            mChina.setChecked(true);
        }
        if (Objects.equals(locale,Locale.ENGLISH)){
            mAmerica.setChecked(true);
        }
        if (Objects.equals(locale,Locale.JAPANESE)){
            mJapan.setChecked(true);
        }
        if (Objects.equals(locale,new Locale("es"))){
            mSpain.setChecked(true);
        }
        if (Objects.equals(locale,new Locale("ru"))){
            mRussia.setChecked(true);
        }
        if (Objects.equals(locale,Locale.TRADITIONAL_CHINESE)){
            mChinaHk.setChecked(true);
        }
        if (Objects.equals(locale,Locale.KOREA)){
            mKorea.setChecked(true);
        }
    }

    /**
     * Looks up every control and registers this activity as its click or checked-change listener.
     * Each view id here has to match a case in onClick or onCheckedChanged to have any effect.
     */
    private void initView() {
        mBtnBack = findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mBtnManual = findViewById(R.id.btn_manual);
        mBtnManual.setOnClickListener(this);
        mBtnFolder = findViewById(R.id.btn_folder);
        mBtnFolder.setOnClickListener(this);
        mChina = findViewById(R.id.china);
        mChina.setOnCheckedChangeListener(this);
        mAmerica = findViewById(R.id.america);
        mAmerica.setOnCheckedChangeListener(this);
        mJapan = findViewById(R.id.japan);
        mJapan.setOnCheckedChangeListener(this);
        mSpain = findViewById(R.id.spain);
        mSpain.setOnCheckedChangeListener(this);
        mRussia = findViewById(R.id.russia);
        mRussia.setOnCheckedChangeListener(this);
        mChinaHk = findViewById(R.id.china_hk);
        mChinaHk.setOnCheckedChangeListener(this);
        mKorea = findViewById(R.id.korea);
        mKorea.setOnCheckedChangeListener(this);
    }

    /**
     * Back opens the device list explicitly, without a transition animation, and finishes this
     * screen instead of relying on the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, DevicesActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                Intent i = new Intent(this, DevicesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                finish();
                break;
            case R.id.btn_manual:
                Intent intent = new Intent(this, ManualActivity.class);
                startActivity(intent);
            break;
            case R.id.btn_folder:
                // Both external storage permissions are requested together. MediaFileActivity
                // starts only from onGranted; a denial leaves the user on this screen.
                Acp.getInstance(this)
                        .request(new AcpOptions.Builder()
                                        .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                        .build()
                                , new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = new Intent(HelpActivity.this,MediaFileActivity.class);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions) {

                                    }
                                });
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unticking events are ignored, so only a newly ticked button sets the language.
        if (!isChecked) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.china:
                setLanguage(Locale.CHINA);
                break;
            case R.id.america:
                setLanguage(Locale.ENGLISH);
                break;
            case R.id.japan:
                setLanguage(Locale.JAPANESE);
                break;
            case R.id.spain:
                setLanguage(new Locale("es"));
                break;
            case R.id.russia:
                setLanguage(new Locale("ru"));
                break;
            case R.id.korea:
                setLanguage(Locale.KOREA);
                break;
            case R.id.china_hk:
                // The Hong Kong button maps to Locale.TRADITIONAL_CHINESE (zh_TW), the same value
                // onCreate checks for it.
                setLanguage(Locale.TRADITIONAL_CHINESE);
            default:
                break;
        }
    }

    /**
     * Returns early when the locale already equals the stored one, which keeps the re-tick in
     * onCreate from restarting the screen again. Otherwise it stores the locale, launches a fresh
     * HelpActivity without animation and finishes this instance, so the screen is built again.
     */
    private void setLanguage(Locale locale) {
        if (Objects.equals(Constants.loadLocale(this), locale)) {
            return;
        }
        Constants.saveLocale(this, locale);
        Intent intent = new Intent(this, HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
