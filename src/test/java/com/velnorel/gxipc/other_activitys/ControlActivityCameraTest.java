package com.velnorel.gxipc.other_activitys;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityCameraTest {
    private static final String UID = "CONTROLTEST000000001";
    private final SimulatedCamera cam = SimulatedCamera.add(UID, "pw");
    private Devices devices;

    @After
    public void tearDown() {
        devices.release();
        TestUtil.waitFor("release", devices::isRelease);
        SimulatedCamera.removeAll();
    }

    private String errorShownFor(String uid, String password) {
        devices = TestUtil.openDevice(uid, password);
        ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class).setup();
        TestUtil.waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        control.pause();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void connectFailureShowsTheErrorDialog() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.error_tips_password_error), errorShownFor(UID, "wrong"));
        assertEquals(app.getString(R.string.error_tips_unknown) + " -20010", errorShownFor("NOSUCHCAMERA00000001", "pw"));
    }

    @Test
    public void batteryIsShownAlsoAfterSettingsAndChangeCarReleasesTheDevice() {
        cam.batteryQuantity = 35;
        cam.batteryCharge = 1;
        devices = TestUtil.openDevice(UID, "pw");
        ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity a = control.get();
        ImageView battery = a.findViewById(R.id.battery);
        View charging = a.findViewById(R.id.charging);
        TestUtil.waitFor("battery 35, charging", () -> battery.getDrawable().getLevel() == 35 && charging.getVisibility() == View.VISIBLE);
        // to the settings screen and back: the battery messages keep coming
        control.pause();
        ActivityController<ConfigureDevicesActivity> settings = Robolectric.buildActivity(ConfigureDevicesActivity.class).setup();
        control.stop();
        settings.pause();
        control.restart().start().resume();
        settings.stop().destroy();
        cam.batteryQuantity = 90;
        cam.batteryCharge = 0;
        TestUtil.waitFor("battery 90", () -> battery.getDrawable().getLevel() == 90 && charging.getVisibility() == View.INVISIBLE);

        a.findViewById(R.id.btn_change_car).performClick();
        assertTrue(a.isFinishing());
        TestUtil.waitFor("released", () -> devices.isRelease() && cam.clientCount() == 0);
        control.pause();
    }
}
