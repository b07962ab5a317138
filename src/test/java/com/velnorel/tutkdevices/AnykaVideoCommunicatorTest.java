/*
 * Tests the direct TCP video link that the composite video communicator can use beside TUTK. setUp
 * finds a free local port, has the simulated camera serve video on it and hands the port to the
 * device as a URL parameter. resumeWithTutkConnecting starts or resumes a screen while holding the
 * device's monitor, which keeps the TUTK side connecting. Live video is then expected to come from
 * the direct link, while resumed playback of a record file is expected to come from TUTK.
 */
package com.velnorel.tutkdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ToggleButton;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;
import com.velnorel.gxipc.other_activitys.ControlActivity;
import com.velnorel.gxipc.other_activitys.PlayBackActivity;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnykaVideoCommunicatorTest {
    private static final String UID = "ANYKATEST00000000001";
    private SimulatedCamera cam;
    private Devices devices;
    private ActivityController<? extends Activity> controller;
    private IjkVideoView view;

    @Before
    public void setUp() throws Exception {
        cam = SimulatedCamera.add(UID, "pw");
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed again so that
        // the simulated camera can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        cam.startTcp("127.0.0.1", 0, port);
        devices = TestUtil.openDevice(UID, "pw");
        // The port reaches the device as a parameter of the tutk URL.
        devices.updateParams("tutk://directconnectionvideoport=" + port);
    }

    @After
    public void tearDown() {
        controller.pause();
        devices.release();
        TestUtil.waitFor("release", devices::isRelease);
        SimulatedCamera.removeAll();
    }

    /**
     * Resumes (or starts) the screen while holding the device's init lock: the TUTK side stays
     * connecting, as a P2P connect that takes seconds, so only the direct link can deliver meanwhile.
     */
    private void resumeWithTutkConnecting(Class<? extends Activity> screen) throws Exception {
        // Holding the device's monitor blocks any code that synchronizes on the same object for
        // the 300 ms below.
        synchronized (devices) {
            if (controller == null) {
                controller = Robolectric.buildActivity(screen).setup();
                view = controller.get().findViewById(R.id.ijkplayer);
            } else {
                controller.resume();
            }
            Thread.sleep(300);
        }
        // The wait for playing comes only after the monitor is released.
        TestUtil.waitFor("video", view::isPlaying);
    }

    @Test
    public void directLinkPlaysAndSwitchesQuality() throws Exception {
        resumeWithTutkConnecting(ControlActivity.class);
        TUTKCompositeVideoCommunicator video = (TUTKCompositeVideoCommunicator) devices.getVideoCommunicator();
        // Live video came through the direct link, and the camera counted frames sent over it.
        assertTrue(video.getCurrentVideoCommunicator() instanceof AnykaVideoCommunicator);
        assertTrue(cam.directFramesSent > 0);

        ToggleButton toggle720p = controller.get().findViewById(R.id.toggle_720p);
        toggle720p.setPressed(true);
        toggle720p.performClick();
        TestUtil.waitFor("quality 1", () -> cam.videoQuality == 1);
        // The link drops: the switch fails and the toggle flips back.
        cam.dropLink();
        // The test waits for the stream to end so that the switch is tried only over the dead
        // link.
        TestUtil.waitFor("stream ended", () -> !view.isPlaying());
        toggle720p.performClick();
        TestUtil.waitFor("flipped back", () -> !toggle720p.isChecked());
        assertEquals(1, cam.videoQuality);
        // After the failed switch, the direct communicator reports itself disconnected.
        assertFalse(video.getCurrentVideoCommunicator().isConnected());
    }

    @Test
    public void resumedPlaybackStaysOnTheRecordFile() throws Exception {
        cam.recordFiles.add("rec_001.mp4");
        devices.getVideoCommunicator().setPlaybackUrl("rec_001.mp4");
        resumeWithTutkConnecting(PlayBackActivity.class);
        // Pausing and resuming under the same lock must still leave playback on TUTK with the
        // chosen file.
        controller.pause();
        resumeWithTutkConnecting(PlayBackActivity.class);
        TUTKCompositeVideoCommunicator video = (TUTKCompositeVideoCommunicator) devices.getVideoCommunicator();
        assertTrue(video.getCurrentVideoCommunicator() instanceof TUTKVideoCommunicator);
        assertEquals("rec_001.mp4", cam.playbackName);
    }
}
