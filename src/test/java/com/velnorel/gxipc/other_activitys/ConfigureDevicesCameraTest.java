/*
 * Drives the camera settings screen against a simulated camera and checks that each button either
 * changes the camera's state or gets a success toast. Each test registers a fresh simulated camera
 * and opens a device for it before the activity is built, so the screen finds an open device when
 * it starts. Teardown releases that device, waits for the release, and only then removes every
 * simulated camera. The click helper clears the last toast first, so a toast wait can only match a
 * toast raised by that click.
 */
package com.velnorel.gxipc.other_activitys;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigureDevicesCameraTest {
    private static final String UID = "CONFIGURETEST0000001";
    /**
     * Registered when the test instance is built, before setUp opens a device with the same UID
     * and password.
     */
    private final SimulatedCamera cam = SimulatedCamera.add(UID, "pw");
    private Devices devices;
    private ConfigureDevicesActivity a;

    @Before
    public void setUp() {
        devices = TestUtil.openDevice(UID, "pw");
        a = Robolectric.buildActivity(ConfigureDevicesActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        devices.release();
        // Waits for the release to finish so the camera is not removed while its client is still
        // attached.
        TestUtil.waitFor("release", devices::isRelease);
        SimulatedCamera.removeAll();
    }

    private void click(int id) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
    }

    private void waitForToast(int text) {
        // Polls until the latest toast equals the given string; because click has just cleared
        // toasts, an earlier success toast cannot satisfy it.
        TestUtil.waitFor(a.getString(text), () -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void languageExitRemoteModeAndMotionDetectionReachTheCamera() {
        click(R.id.btn_english);
        waitForToast(R.string.operation_success);
        // English is expected to set the camera's language field to 1, and Chinese to 0.
        assertEquals(1, cam.language);
        click(R.id.btn_chinese);
        TestUtil.waitFor("chinese", () -> cam.language == 0);
        click(R.id.btn_exit_remote_mode);
        waitForToast(R.string.operation_success);
        assertTrue(cam.exitedRemoteMode);

        // Presets the camera to 1, so the refresh must read it and show the switch checked.
        cam.motionDetection = 1;
        SwitchCompat motion = a.findViewById(R.id.motion_detection_switch);
        click(R.id.btn_motion_detection_status_refresh);
        TestUtil.waitFor("switch shown", () -> motion.getVisibility() == View.VISIBLE);
        assertTrue(motion.isChecked());
        // Marks the switch pressed before clicking it; the test then expects the toggled value, 0,
        // to reach the camera.
        motion.setPressed(true);
        click(R.id.motion_detection_switch);
        waitForToast(R.string.operation_success);
        assertEquals(0, cam.motionDetection);
    }

    @Test
    public void passwordChangeSendsTheFrameToTheCamera() throws Exception {
        EditText newPassword = a.findViewById(R.id.new_password_edittext);
        EditText confirm = a.findViewById(R.id.new_password_confirm_edittext);
        click(R.id.btn_commit_new_password);
        // An empty password is rejected before anything is sent.
        assertEquals(a.getString(R.string.please_enter_available_password), ShadowToast.getTextOfLatestToast());
        newPassword.setText("secret9");
        confirm.setText("secret8");
        click(R.id.btn_commit_new_password);
        assertEquals(a.getString(R.string.please_confirm_the_new_password), ShadowToast.getTextOfLatestToast());

        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        cam.startTcp("127.0.0.1", port, 0);
        // Points the open device at that TCP port, so the password change travels over the
        // camera's TCP connection.
        devices.updateParams("tutk://tcpport=" + port);
        confirm.setText("secret9");
        click(R.id.btn_commit_new_password);
        waitForToast(R.string.operation_success);
        // The camera stores the new password asynchronously, so the test polls for it instead of
        // asserting at once.
        TestUtil.waitFor("new password", () -> "secret9".equals(cam.password));
    }

    @Test
    public void everyWheelSpeedChangeIsAnswered() {
        ((EditText) a.findViewById(R.id.left_wheel_speed)).setText("40");
        ((EditText) a.findViewById(R.id.right_wheel_speed)).setText("60");
        click(R.id.btn_modify_car_speed);
        waitForToast(R.string.operation_success);
        // A second identical request must also be answered with its own success toast.
        click(R.id.btn_modify_car_speed);
        waitForToast(R.string.operation_success);
    }
}
