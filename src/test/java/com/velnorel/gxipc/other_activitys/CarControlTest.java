/*
 * Checks the car controls that reach the simulated camera over the RxTx channel. Tests wait until
 * the last received frame carries expected accelerator, direction, light, charge and camera
 * values. Frames go out periodically about every 200 ms. They are shaped by the rocker, the
 * accelerometer in gravity mode, the light, recharge and camera buttons, and the auto
 * demonstration script. Wheel speeds are sent from the configuration screen. setUp opens the
 * device before any activity is built, and tearDown releases it and clears the camera registry.
 */
package com.velnorel.gxipc.other_activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarControlTest {
    private static final String UID = "CARCONTROLTEST000001";
    private SimulatedCamera cam;
    private Devices devices;

    @Before
    public void setUp() {
        // Same UID and password for both the camera and the opened device, so activities built
        // later reach this camera.
        cam = SimulatedCamera.add(UID, "pw");
        devices = TestUtil.openDevice(UID, "pw");
    }

    @After
    public void tearDown() {
        devices.release();
        SimulatedCamera.removeAll();
    }

    /** Payload byte i of the last frame the car got: accelerator, direction, light, charge, camera, left, right. */
    private int last(int i) {
        List<byte[]> frames = cam.rxTxFrames;
        // The payload starts at byte 5. Before any frame arrives this returns -128, which no wait
        // below expects, so waits keep looping.
        return frames.isEmpty() ? -128 : frames.get(frames.size() - 1)[5 + i];
    }

    private void await(String what, int accelerator, int direction, int light, int charge, int camera) {
        TestUtil.waitFor(what, () -> last(0) == accelerator && last(1) == direction && last(2) == light
                && last(3) == charge && last(4) == camera);
    }

    private static void touch(View view, int action, float x, float y) {
        // Sends an event with down and event time 0 at view-local coordinates straight to the
        // view, skipping the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void rockerGravityLightRechargeAndCameraReachTheCarEvery200Ms() throws Exception {
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        View rocker = activity.findViewById(R.id.rocker_control);
        // Also waits for the rocker to be laid out, since the touch coordinates below depend on
        // its width.
        TestUtil.waitFor("first frame", () -> !cam.rxTxFrames.isEmpty() && rocker.getWidth() > 0);
        byte[] frame = cam.rxTxFrames.get(0);
        // The payload starts at byte 5 and holds seven fields, occupying bytes 5 to 11 and leaving
        // byte 12 last.
        assertEquals(13, frame.length);
        assertEquals(0xcc5a0153, (frame[0] & 0xff) << 24 | (frame[1] & 0xff) << 16 | (frame[2] & 0xff) << 8 | frame[3]);
        assertEquals(0x01 ^ 0x53 ^ 0x08, frame[12]);
        int before = cam.rxTxFrames.size();
        // At one frame per 200 ms, one second gives 5; 3 to 7 is accepted to allow for timing
        // jitter.
        Thread.sleep(1000);
        int sent = cam.rxTxFrames.size() - before;
        assertTrue(sent + " frames in 1 s", sent >= 3 && sent <= 7);

        // Pushed up and a little right: forward ~98 goes out, side ~20 is inside the dead zone.
        float cx = rocker.getWidth() / 2f, cy = rocker.getHeight() / 2f, w = rocker.getWidth();
        touch(rocker, MotionEvent.ACTION_DOWN, cx, cy);
        touch(rocker, MotionEvent.ACTION_MOVE, cx + 0.2f * w, cy - w);
        await("forward", 98, 0, 0, 0, 0);
        touch(rocker, MotionEvent.ACTION_UP, cx + 0.2f * w, cy - w);
        // Lifting the finger returns both axes to 0.
        await("released", 0, 0, 0, 0, 0);

        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        activity.findViewById(R.id.btn_gravity).performClick();
        // A level reading with gravity entirely along z comes first; the tilted one follows.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        // The phone's right edge tipped down 30 degrees: full right.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-4.9f, 0, 8.5f}).build());
        // The 30-degree tilt already reaches the full 100 to the right.
        await("tilted right", 0, 100, 0, 0, 0);
        activity.findViewById(R.id.btn_gravity).performClick();
        await("gravity off", 0, 0, 0, 0, 0);
        // Switching gravity off must also unregister the accelerometer listener.
        assertTrue(sensors.getListeners().isEmpty());

        activity.findViewById(R.id.btn_light).performClick();
        activity.findViewById(R.id.btn_recharge).performClick();
        // Light and recharge are toggles and stay at 1 after one click each.
        await("light and recharge", 0, 0, 1, 1, 0);
        View up = activity.findViewById(R.id.btn_camera_up), down = activity.findViewById(R.id.btn_camera_down);
        // The camera field is 1 while up is held and -1 while down is held, and returns to 0 on
        // release.
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        await("camera up held", 0, 0, 1, 1, 1);
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        await("camera up released", 0, 0, 1, 1, 0);
        touch(down, MotionEvent.ACTION_DOWN, 1, 1);
        await("camera down held", 0, 0, 1, 1, -1);
        touch(down, MotionEvent.ACTION_UP, 1, 1);
        await("camera down released", 0, 0, 1, 1, 0);
    }

    @Test
    public void autoDemonstrationRunsItsScriptUntilUncheckedOrTheLinkDrops() throws Exception {
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        ToggleButton demo = activity.findViewById(R.id.auto_demonstration_toggle);
        // The demo is started only once the RxTx link is up.
        TestUtil.waitFor("link", () -> devices.getRxTxCommunicator().isConnected());
        demo.performClick();
        // The script begins with the light on and forward 70.
        await("light on, forward 70", 70, 0, 1, 0, 0);
        demo.performClick();
        await("stopped", 0, 0, 0, 0, 0);

        demo.performClick();
        // This wait needs only a frame with the light on and everything else 0.
        await("light on again", 0, 0, 1, 0, 0);
        // Dropping the link must uncheck the demo and stop all sending: the frame count stays
        // unchanged over 500 ms, more than two sending periods.
        devices.getRxTxCommunicator().disconnect();
        TestUtil.waitFor("demo unchecked", () -> !demo.isChecked());
        int frames = cam.rxTxFrames.size();
        Thread.sleep(500);
        assertEquals("nothing sent while disconnected", frames, cam.rxTxFrames.size());
    }

    /** On a test clock, which also paces the 200 ms sending: stopped after tick 38 raised the camera. */
    @Test
    public void demoStoppedAfterRaisingTheCameraLeavesItStill() {
        // Every computation-scheduler task now runs only when clock.advanceTimeBy is called; the
        // finally block resets this so other tests get real time.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
            ToggleButton demo = activity.findViewById(R.id.auto_demonstration_toggle);
            TestUtil.waitFor("link", () -> devices.getRxTxCommunicator().isConnected());
            demo.performClick();
            // Jumps 19.5 s at once, then advances one 200 ms period at a time until a frame shows
            // the camera raised.
            clock.advanceTimeBy(19500, TimeUnit.MILLISECONDS);
            TestUtil.waitFor("camera up", () -> {
                clock.advanceTimeBy(200, TimeUnit.MILLISECONDS);
                return last(4) == 1;
            });
            demo.performClick();
            // One more period lets the stop reach the car; every field, the camera included, must
            // then be 0.
            clock.advanceTimeBy(200, TimeUnit.MILLISECONDS);
            await("stopped", 0, 0, 0, 0, 0);
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void wheelSpeedsFrom1To100AreSentOthersRefused() {
        // Built alone, so the configuration screen is the only sender during this test.
        ConfigureDevicesActivity activity = Robolectric.buildActivity(ConfigureDevicesActivity.class).setup().get();
        EditText left = activity.findViewById(R.id.left_wheel_speed), right = activity.findViewById(R.id.right_wheel_speed);
        // Refused cases: left 0, right 101, and an empty left field; each shows the range toast
        // and sends nothing.
        String[][] refused = {{"0", "50"}, {"50", "101"}, {"", "50"}};
        for (String[] speeds : refused) {
            left.setText(speeds[0]);
            right.setText(speeds[1]);
            activity.findViewById(R.id.btn_modify_car_speed).performClick();
        }
        // Three toasts, one per refusal, the last of them the range message.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.speed_range_0_100), ShadowToast.getTextOfLatestToast());
        left.setText("1");
        right.setText("100");
        activity.findViewById(R.id.btn_modify_car_speed).performClick();
        TestUtil.waitFor("speeds sent", () -> last(5) == 1 && last(6) == 100);
        // Exactly one frame: the refused attempts sent none, and nothing else sent periodically
        // here.
        assertEquals(1, cam.rxTxFrames.size());
    }
}
