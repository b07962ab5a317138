/*
 * Checks the connect screen against a simulated camera. It covers the title and layout for each
 * connect type, the empty-password check, what happens when the camera already has a client, and a
 * successful connect that opens the control screen. A device list with one entry for the UID is
 * saved first, so the activity can store the password it used into that entry. Teardown releases
 * whichever device the application holds as current at the end.
 */
package com.velnorel.gxipc.other_activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.MyApplication;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;
import com.velnorel.gxipc.devices_activity.recycleview.DevicesBean;
import com.velnorel.gxipc.util.ListDataSave;
import com.velnorel.tutkdevices.TUTKDevices;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectDevicesCameraTest {
    private static final String UID = "CONNECTTEST000000001";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final SimulatedCamera cam = SimulatedCamera.add(UID, "pw");

    @After
    public void tearDown() {
        Devices d = app.getCurrentConnectDevices();
        d.release();
        TestUtil.waitFor("release", d::isRelease);
        SimulatedCamera.removeAll();
    }

    private ConnectDevicesActivity launch(int connectType) {
        // The screen reads its camera UID and connect type from these extras.
        Intent i = new Intent(app, ConnectDevicesActivity.class).putExtra("uid", UID).putExtra("connect_type", connectType);
        return Robolectric.buildActivity(ConnectDevicesActivity.class, i).setup().get();
    }

    @Test
    public void connectOpensTheDeviceAndReleasesABusyOne() {
        DevicesBean bean = new DevicesBean();
        bean.setUid(UID);
        ListDataSave saver = new ListDataSave(app, "devices_beans_table");
        saver.saveDataList("devices_beans", Collections.singletonList(bean));
        // Connect type 0 is expected to show the remote-connection title, and type 2 the
        // configure-devices button.
        assertEquals(app.getString(R.string.connect_to_ca_remote), ((TextView) launch(0).findViewById(R.id.title)).getText().toString());
        ConnectDevicesActivity a = launch(2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.configure_devices).getVisibility());
        a.findViewById(R.id.btn_connect).performClick();
        assertEquals(a.getString(R.string.please_enter_available_password), ShadowToast.getTextOfLatestToast());

        // Another client connects first, so the camera reports one client and the screen's attempt
        // meets a busy camera.
        Devices busy = TestUtil.openDevice(UID, "pw");
        busy.getCMDCommunicator().connect();
        TestUtil.waitFor("connected", () -> cam.clientCount() == 1);
        ((EditText) a.findViewById(R.id.password_edittext)).setText("pw");
        a.findViewById(R.id.btn_connect).performClick();
        // In the busy case a toast is shown and no activity is started; the other device must end
        // released and the camera must have no clients.
        assertEquals(a.getString(R.string.devices_busy), ShadowToast.getTextOfLatestToast());
        TestUtil.waitFor("released", () -> busy.isRelease() && cam.clientCount() == 0);
        assertNull(shadowOf(a).getNextStartedActivity());

        // With the camera now free, the same click connects and opens the control screen.
        a.findViewById(R.id.btn_connect).performClick();
        assertEquals(ControlActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The current device is a new instance rather than the released one, and its password "pw"
        // is also written back into the saved list.
        assertNotSame(busy, app.getCurrentConnectDevices());
        assertEquals("pw", ((TUTKDevices) app.getCurrentConnectDevices()).getPassword());
        assertEquals("pw", saver.getDataList("devices_beans", DevicesBean[].class).get(0).getPassword());
    }
}
