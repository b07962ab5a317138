/*
 * Runs the Wi-Fi setup that goes through the camera, against a simulated camera. It covers listing
 * the networks the camera reports, sending the picked network and password to it, and the
 * configuring screen's progress, success and failure states. A device is opened before each test.
 * The test clock stands in for the computation scheduler from setUp until teardown resets it.
 */
package com.velnorel.gxipc.other_activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;
import com.velnorel.gxipc.devices_activity.DevicesActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The progress timer and the command timeouts run on RxJava's computation scheduler, which the
 * test's clock replaces.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiThroughCameraTest {
    private static final String UID = "WIFITEST000000000001";
    private final SimulatedCamera cam = SimulatedCamera.add(UID, "pw");
    private final TestScheduler clock = new TestScheduler();
    private Devices devices;

    @Before
    public void setUp() {
        // Installed before any activity is built, so their timers are created on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        devices = TestUtil.openDevice(UID, "pw");
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        devices.release();
        TestUtil.waitFor("release", devices::isRelease);
        SimulatedCamera.removeAll();
    }

    private InConfigurationActivity configure(Intent intent) {
        return Robolectric.buildActivity(InConfigurationActivity.class, intent).setup().get();
    }

    /**
     * Returns true so it can sit inside a waitFor condition and advance the clock on every poll.
     */
    private boolean tick(int seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        return true;
    }

    @Test
    public void pickTheCamerasApSendItAndReturnToTheList() {
        // The two networks the camera will report, in this order.
        cam.apList.add("HomeNet");
        cam.apList.add("Office");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigureDevicesWIFIActivity.class);
        ConfigureDevicesWIFIActivity a = Robolectric.buildActivity(ConfigureDevicesWIFIActivity.class,
                intent.putExtra("is_already_connect_devices", true)).setup().get();
        TestUtil.waitFor("connected", devices.getCMDCommunicator()::isConnected);
        a.findViewById(R.id.btn_show_ap).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is a ViewGroup whose first child is the network list.
        ListView list = (ListView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        TestUtil.waitFor("ap rows", () -> list.getCount() == 2);
        // Position 1 is the second network, "Office".
        list.performItemClick(null, 1, 1);
        assertEquals("Office", ((EditText) a.findViewById(R.id.ssid_edittext)).getText().toString());
        assertFalse(popup.isShowing());

        ((EditText) a.findViewById(R.id.password_edittext)).setText("12345678");
        a.findViewById(R.id.btn_next).performClick();
        InConfigurationActivity c = configure(shadowOf(a).getNextStartedActivity());
        TestUtil.waitFor("success tip", () -> c.findViewById(R.id.sucess_tips).getVisibility() == View.VISIBLE);
        // Once the success tip shows, the camera is expected to hold the picked name and password.
        assertEquals("Office", cam.wifiSsid);
        assertEquals("12345678", cam.wifiPassword);
        TextView progress = c.findViewById(R.id.progress_text);
        // 31 seconds of clock time are expected to show 50% progress, and 31 more to return to the
        // device list.
        tick(31);
        TestUtil.waitFor("50%", () -> "50%".equals(progress.getText().toString()));
        tick(31);
        TestUtil.waitFor("back to the list", () -> shadowOf(c).peekNextStartedActivity() != null);
        assertEquals(DevicesActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedConfigShowsTheFailureTip() {
        cam.refuseWifiConfig = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InConfigurationActivity.class);
        InConfigurationActivity c = configure(intent.putExtra("ssid", "Office").putExtra("password", "12345678"));
        // Each poll advances the clock one second until the refusal is shown.
        TestUtil.waitFor("failure tip", () -> tick(1) && c.findViewById(R.id.fail_tips).getVisibility() == View.VISIBLE);
        // Even a minute later the failure screen must not navigate away or show the success tip.
        tick(60);
        TestUtil.waitFor("idle", () -> true);
        assertNull(shadowOf(c).getNextStartedActivity());
        assertEquals(View.INVISIBLE, c.findViewById(R.id.sucess_tips).getVisibility());
    }
}
