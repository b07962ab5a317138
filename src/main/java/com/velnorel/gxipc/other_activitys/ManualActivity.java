/*
 * Shows the manual layout, colours the status bar, and closes the screen when the back button is
 * tapped.
 */
package com.velnorel.gxipc.other_activitys;

import android.os.Bundle;
import android.view.View;

import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.R;

import qiu.niorgai.StatusBarCompat;

/**
 * The user manual, as text, with a back button.
 */
public class ManualActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one.
                finish();
            }
        });
    }
}
