/*
 * Tests TUTKDevices and its communicators against a simulated camera. They cover command replies
 * arriving on the main thread and a dropped link disconnecting, a wrong password failing and
 * closing its session, a video connect cancelled while the init lock is held starting no stream,
 * and audio receive errors not being handed on as frames. Every test opens the device through
 * DevicesHub with a tutk URL, and tearDown releases it, waits for the release and removes the
 * simulated cameras.
 */
package com.velnorel.tutkdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.DevicesHub;
import com.velnorel.deviceshub.base.AudioCommunicator;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.gxipc.TestUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TUTKDevicesTest {
    private static final String UID = "TUTKTEST000000000001";
    /**
     * A new test instance is built for each test, so the camera is registered again every time.
     */
    private final SimulatedCamera cam = SimulatedCamera.add(UID, "pw");
    private TUTKDevices devices;

    @After
    public void tearDown() {
        devices.release();
        TestUtil.waitFor("release", devices::isRelease);
        SimulatedCamera.removeAll();
    }

    private TUTKDevices open(String password) {
        // The result is stored in the field as well as returned, so tearDown can release whatever
        // device the test opened.
        return devices = (TUTKDevices) DevicesHub.open("tutk://uid=" + UID + "&password=" + password);
    }

    @Test
    public void repliesComeOnTheMainThreadAndADroppedLinkDisconnects() {
        CMDCommunicator cmd = open("pw").getCMDCommunicator();
        cmd.connect();
        TestUtil.waitFor("connected", cmd::isConnected);
        AtomicReference<Thread> answeredOn = new AtomicReference<>();
        cmd.getMotionDetectionStatus(true, 5, new CMDCommunicator.OnExecuteCMDResult() {
            @Override
            public void onResult(int code, String response) {
                answeredOn.set(Thread.currentThread());
            }
        });
        TestUtil.waitFor("answer", () -> answeredOn.get() != null);
        // The reply callback must run on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), answeredOn.get());

        cam.dropLink();
        // Dropping the link must turn isConnected false without any call from the test.
        TestUtil.waitFor("disconnected", () -> !cmd.isConnected());
    }

    @Test
    public void failedClientStartClosesItsSession() {
        CMDCommunicator cmd = open("wrong").getCMDCommunicator();
        int[] failure = {0};
        cmd.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int code, String message) {
            }

            @Override
            public void onConnectFail(int errorCode, String message) {
                failure[0] = errorCode;
            }
        });
        cmd.connect();
        // With the wrong password, the test waits for the failure callback to carry -20009.
        TestUtil.waitFor("refused", () -> failure[0] == -20009);
        // Connecting again with the session ID the device kept gives IOTC_ER_INVALID_SID, which
        // shows that the session was closed after the failed start.
        assertEquals(IOTCAPIs.IOTC_ER_INVALID_SID, IOTCAPIs.IOTC_Connect_ByUID_Parallel(UID, devices.getmSessionID()));
    }

    /** The init lock is held, as during a slow P2P connect, while the caller gives up. */
    @Test
    public void videoDisconnectedWhileConnectingStartsNoStream() throws Exception {
        TUTKVideoCommunicator video = new TUTKVideoCommunicator(open("pw"));
        // Holding the device's monitor keeps initialization waiting while connect and then
        // disconnect are both called.
        synchronized (devices) {
            video.connect();
            Thread.sleep(100);
            video.disconnect();
        }
        // Once the device is initialized, the extra 300 ms leaves time for any stream that was
        // wrongly started to show up before the checks.
        TestUtil.waitFor("initialized", () -> !devices.isRelease());
        Thread.sleep(300);
        assertFalse(video.isConnected());
        assertFalse(cam.liveStreaming);
    }

    /** With no frame to give, the camera's receive fails although its buffer count says ready. */
    @Test
    public void audioReceiveErrorsAreNotHandedOnAsFrames() throws Exception {
        // With no audio frames queued, the camera has nothing to give when the client receives.
        cam.audioFrames.clear();
        AudioCommunicator audio = open("pw").getAudioCommunicator();
        List<Integer> lengths = new CopyOnWriteArrayList<>();
        // Every length handed to the frame callback is recorded, so any error value passed on as a
        // frame would show here.
        audio.setOnFrameCallback((buffer, length) -> lengths.add(length));
        audio.connect();
        TestUtil.waitFor("audio on", audio::isConnected);
        Thread.sleep(300);
        assertTrue("frames handed on: " + lengths.size(), lengths.isEmpty());
    }
}
