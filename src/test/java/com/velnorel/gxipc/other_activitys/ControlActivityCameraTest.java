/*
 * Runs the control screen against a simulated camera. It checks connect errors shown as dialogs,
 * battery level and charging state staying current across a visit to the settings screen, and the
 * change-car button releasing the device. A landscape layout check confirms that no two visible
 * buttons overlap. Every test opens a device before building the activity and stores it in the
 * field that teardown releases.
 */
package com.velnorel.gxipc.other_activitys;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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

    /**
     * Opens a device with the given credentials, waits for the control screen's error dialog and
     * returns its message. ShadowDialog is reset before returning so a second call waits for its
     * own dialog instead of finding this one. The screen is paused before the next call.
     */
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
        // A UID with no simulated camera is expected to show the unknown-error text, then a space
        // and the error code.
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
        // The battery drawable's level is expected to equal the camera's quantity, and a charge
        // value of 1 makes the charging icon visible.
        TestUtil.waitFor("battery 35, charging", () -> battery.getDrawable().getLevel() == 35 && charging.getVisibility() == View.VISIBLE);
        // to the settings screen and back: the battery messages keep coming
        control.pause();
        // The calls below follow Android's order when one activity opens another and the user
        // returns. First the old one pauses, the new one starts and the old one stops; then the
        // new one pauses, the old one restarts and resumes, and the new one stops and is
        // destroyed.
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
        // Release is asynchronous, so the test waits until the device is released and the camera
        // has no client left.
        TestUtil.waitFor("released", () -> devices.isRelease() && cam.clientCount() == 0);
        control.pause();
    }

    /**
     * Collects the on-screen bounds of every visible Button under the view, descending only
     * through ViewGroups.
     */
    private static void buttons(View view, List<Rect> found) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            found.add(new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    @Config(qualifiers = "land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onASmallScreenNoControlCoversAnother() {
        devices = TestUtil.openDevice(UID, "pw");
        ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class).setup();
        List<Rect> found = new ArrayList<>();
        buttons(control.get().findViewById(android.R.id.content), found);
        // The layout is expected to show exactly 16 buttons; starting j at i + 1 checks each of
        // the 120 pairs once.
        assertEquals(16, found.size());
        for (int i = 0; i < found.size(); i++) {
            for (int j = i + 1; j < found.size(); j++) {
                // Rect.intersects requires a strict overlap, so two buttons sharing an edge (one's
                // right at 100, the other's left at 100) pass.
                assertFalse(found.get(i) + " " + found.get(j), Rect.intersects(found.get(i), found.get(j)));
            }
        }
        control.pause();
    }
}
