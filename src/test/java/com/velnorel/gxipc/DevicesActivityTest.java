/*
 * Drives the device-list screen under Robolectric. Devices are seeded into the store named
 * devices_beans_table, key devices_beans, before launch, and saved() reads the same store back.
 * The tests read the grid through shown() and answer its LAN discovery with SimulatedDiscovery.
 * They also cover the long-press dialog, the add-remote flow, Wi-Fi binding and the
 * permission-gated connect screen. Discovery and the static UID receiver are shut down after each
 * test because they are not tied to the activity.
 */
package com.velnorel.gxipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mylhyl.acp.AcpActivity;
import com.tutk.IOTC.SimulatedDiscovery;
import com.velnorel.gxipc.devices_activity.DevicesActivity;
import com.velnorel.gxipc.devices_activity.DevicesUIDReceiver;
import com.velnorel.gxipc.devices_activity.recycleview.DevicesBean;
import com.velnorel.gxipc.other_activitys.ConnectDevicesActivity;
import com.velnorel.gxipc.other_activitys.SelectAddModeActivity;
import com.velnorel.gxipc.other_activitys.TypeRemoteIDActicvity;
import com.velnorel.gxipc.util.ListDataSave;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {
    /**
     * Two 20-character UIDs: one is seeded as already saved, and the other arrives only by
     * discovery or by typing.
     */
    static final String KNOWN = "KNOWNKNOWNKNOWN00001", NEW = "NEWNEWNEWNEWNEW00002";
    /**
     * shown() reports a cell's type as its image's position in this list: 0 for the remote image,
     * 1 LAN, 2 AP, and -1 if the image matches none.
     */
    static final List<Integer> TYPE_IMAGES = Arrays.asList(R.drawable.devices_type_remote, R.drawable.devices_type_lan, R.drawable.devices_type_ap);
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DevicesActivity> controller;
    /**
     * Set only by tests that simulate discovery; tests may replace it with a new one midway.
     */
    private SimulatedDiscovery discovery;

    @After
    public void tearDown() {
        // Null in tests that never start discovery.
        if (discovery != null) discovery.close();
        // The receiver is stopped statically after every test, so a listener left over from one
        // test cannot feed the next.
        DevicesUIDReceiver.stop();
    }

    private DevicesActivity launch(String... savedUids) {
        List<DevicesBean> beans = new ArrayList<>();
        for (String uid : savedUids) {
            DevicesBean bean = new DevicesBean();
            bean.setUid(uid);
            // The stored type is 2, yet launchShowsSavedDevicesInTheGridAsRemote expects type 0 in
            // the grid, so at launch saved devices show as remote whatever type was stored.
            bean.setConnectionType(2);
            beans.add(bean);
        }
        // Written before the activity is built so that setup reads this list; it replaces whatever
        // an earlier test stored.
        new ListDataSave(app, "devices_beans_table").saveDataList("devices_beans", beans);
        // setup runs create, start and resume; the controller is kept so that tests can later
        // pause, stop and restart the same activity.
        controller = Robolectric.buildActivity(DevicesActivity.class).setup();
        return controller.get();
    }

    private static List<DevicesBean> saved() {
        // Reads the store afresh on each call, so assertions see what the activity persisted, with
        // discovered devices appended after the seeded ones.
        return new ListDataSave(RuntimeEnvironment.getApplication(), "devices_beans_table").getDataList("devices_beans", DevicesBean[].class);
    }

    /** The grid's cells as "UID:connection type" (the type read back from the cell's image). */
    private static String shown(DevicesActivity activity) {
        // Runs 50 ms of main-looper time so that posted adapter updates land; only children the
        // RecyclerView has laid out are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView grid = activity.findViewById(R.id.devices_recycle_view);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            ImageView image = cell.findViewById(R.id.devices_type_image);
            // Example: a cell with UID KNOWN showing the LAN image becomes "KNOWN:1".
            cells.add(((TextView) cell.findViewById(R.id.devices_uid_text)).getText() + ":"
                    + TYPE_IMAGES.indexOf(shadowOf(image.getDrawable()).getCreatedFromResId()));
        }
        return String.join(",", cells);
    }

    @Test
    public void launchShowsSavedDevicesInTheGridAsRemote() {
        DevicesActivity activity = launch(KNOWN, NEW);
        RecyclerView grid = activity.findViewById(R.id.devices_recycle_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Both seeded devices appear in saved order, each with the remote image.
        assertEquals(KNOWN + ":0," + NEW + ":0", shown(activity));
    }

    @Test
    public void discoveryAddsNewUidsUpdatesKnownOnesRescansAndStopsWithTheScreen() throws Exception {
        // The simulated camera answers with three UIDs, one of them invalid. The expected grid
        // holds only KNOWN and NEW, so the invalid one is dropped.
        discovery = new SimulatedDiscovery("127.0.0.2", "NOT-A-UID", KNOWN, NEW);
        DevicesActivity activity = launch(KNOWN);
        // KNOWN is updated in place from remote to LAN rather than duplicated, and NEW is appended
        // as LAN.
        TestUtil.waitFor("the camera's answers", () -> shown(activity).equals(KNOWN + ":1," + NEW + ":1"));
        assertEquals(NEW, saved().get(1).getUid());
        // The discovered device is persisted as type 1, after the seeded one.
        assertEquals(1, saved().get(1).getConnectionType());
        discovery.close();

        // Refresh resets every cell to remote before scanning again; discovery is already closed,
        // so no answer can change the cells before this check.
        activity.findViewById(R.id.devices_refresh).performClick();
        assertEquals(KNOWN + ":0," + NEW + ":0", shown(activity));
        String other = "OTHEROTHEROTHER00003";
        discovery = new SimulatedDiscovery("127.0.0.2", other);
        // A new simulated discovery with a third UID is found by the rescan and appended last.
        TestUtil.waitFor("the rescan", () -> shown(activity).endsWith(other + ":1"));
        discovery.close();

        // After the screen stops, a datagram carrying a new 20-byte UID is sent to loopback port
        // 8888. It must not be saved, so the store stays at the three devices found earlier.
        controller.pause().stop();
        try (DatagramSocket camera = new DatagramSocket()) {
            camera.send(new DatagramPacket("LATELATELATELATE0004".getBytes(), 20, InetAddress.getLoopbackAddress(), 8888));
        }
        // Gives a still-running receiver time to handle the packet before the looper drains, so
        // the size check fails if the packet was taken.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, saved().size());
    }

    @Test
    public void longPressShowsTheUidAndCopiesIt() {
        DevicesActivity activity = launch(KNOWN);
        // Called only for its 50 ms idle, so that the cell exists before the long press.
        shown(activity);
        ((RecyclerView) activity.findViewById(R.id.devices_recycle_view)).getChildAt(0).performLongClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog message begins with the UID on its own line; the text after it is not
        // checked.
        assertTrue(message.getText().toString().startsWith(KNOWN + "\n"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The long press also puts the bare UID, without the rest of the message, on the
        // clipboard.
        assertEquals(KNOWN, clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void addRemoteSavesNewUidsOnly() {
        DevicesActivity activity = launch(KNOWN);
        // The add button's intent is replayed as a new SelectAddModeActivity, after pausing and
        // stopping the list screen as a real switch would.
        activity.findViewById(R.id.devices_add).performClick();
        controller.pause().stop();
        SelectAddModeActivity mode = Robolectric.buildActivity(SelectAddModeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        mode.findViewById(R.id.add_remote_devices).performClick();
        TypeRemoteIDActicvity type = Robolectric.buildActivity(TypeRemoteIDActicvity.class, shadowOf(mode).getNextStartedActivity()).setup().get();
        EditText field = type.findViewById(R.id.remote_id_edittext);
        View finish = type.findViewById(R.id.btn_finish);

        // An empty field is rejected without any toast.
        finish.performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        field.setText(KNOWN);
        finish.performClick();
        // A duplicate UID is refused with the already-exists toast, and the store keeps its single
        // entry.
        assertEquals(app.getString(R.string.uid_already_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().size());
        field.setText(NEW);
        finish.performClick();
        assertEquals(app.getString(R.string.save_successfully), ShadowToast.getTextOfLatestToast());

        // Restarting the list screen reloads the store, so the typed UID appears as remote after
        // the seeded one.
        controller.restart().resume();
        assertEquals(KNOWN + ":0," + NEW + ":0", shown(activity));
    }

    /**
     * Fakes joining Wi-Fi with the given address: the shadow WifiManager reports it, and the
     * connectivity broadcast reaches the activity once the main looper drains.
     */
    private void joinWifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onTheDevicesWifiTheProcessIsBoundToItUntilLeaving() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        joinWifi("192.168.10.100");
        DevicesActivity activity = launch(KNOWN);
        assertTrue(cm.getNetworkCapabilities(cm.getBoundNetworkForProcess()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        assertNull(ShadowDialog.getLatestDialog());

        joinWifi("192.168.100.23");
        assertNull(cm.getBoundNetworkForProcess());

        joinWifi("192.168.10.100");
        // With every network removed, binding fails on refresh: the failure dialog appears and the
        // process stays unbound.
        shadowOf(cm).clearAllNetworks();
        activity.findViewById(R.id.devices_refresh).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.devices_wifi_bind_failed), message.getText().toString());
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void tapOpensConnectScreenOnlyWithThePermissions() {
        DevicesActivity activity = launch(KNOWN);
        shown(activity);
        View cell = ((RecyclerView) activity.findViewById(R.id.devices_recycle_view)).getChildAt(0);
        // Without the permissions, the tap starts AcpActivity instead of the connect screen.
        cell.performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(AcpActivity.class.getName(), ask.getComponent().getClassName());
        AcpActivity acp = Robolectric.buildActivity(AcpActivity.class, ask).setup().get();
        String[] permissions = shadowOf(acp).getLastRequestedPermission().requestedPermissions;
        // Discards any activity AcpActivity started, so it is not mistaken for the list screen's
        // next one.
        shadowOf(acp).getNextStartedActivity();
        int[] denied = new int[permissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Denying every requested permission finishes AcpActivity, and the list screen starts
        // nothing.
        acp.onRequestPermissionsResult(1, permissions, denied);
        assertTrue(acp.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the recording and storage permissions granted, the tap goes straight to
        // ConnectDevicesActivity with the UID and connect_type 0, the remote type the cell shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        cell.performClick();
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectDevicesActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals(KNOWN, connect.getStringExtra("uid"));
        assertEquals(0, connect.getIntExtra("connect_type", -1));
    }
}
