/*
 * Checks that DevicesHub.open accepts only tutk URLs and reads the password, TCP address and ports
 * from their query. It also checks that updateParams changes only the keys it is given. A
 * simulated camera then shows that the uid and the updated password are used to connect.
 */
package com.velnorel.deviceshub;

import static org.junit.Assert.*;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.gxipc.TestUtil;
import com.velnorel.tutkdevices.TUTKDevices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesHubTest {

    @After
    public void tearDown() {
        // SimulatedCamera keeps its cameras in static state, so each test clears them and CAM1
        // cannot leak into later tests.
        SimulatedCamera.removeAll();
    }

    @Test
    public void openAndUpdateParamsParseTheTutkUrl() {
        assertNull(DevicesHub.open("rtsp://uid=CAM1&password=1"));
        TUTKDevices d = (TUTKDevices) DevicesHub.open("tutk://uid=CAM1&password=old&tcpip=127.0.0.2&tcpport=123&directconnectionvideoport=456");
        assertEquals("old", d.getPassword());
        assertEquals("127.0.0.2", d.getTcpIP());
        assertEquals(123, d.getTcpPort());
        assertEquals(456, d.getDirectConnectionVideoPort());
        d.updateParams("tutk://password=new&tcpport=789");
        assertEquals("new", d.getPassword());
        assertEquals(789, d.getTcpPort());
        assertEquals("127.0.0.2", d.getTcpIP());
        // the uid and the new password reach the camera
        SimulatedCamera cam = SimulatedCamera.add("CAM1", "new");
        d.getCMDCommunicator().connect();
        TestUtil.waitFor("client", () -> cam.clientCount() == 1);
        d.release();
        TestUtil.waitFor("release", d::isRelease);
    }
}
