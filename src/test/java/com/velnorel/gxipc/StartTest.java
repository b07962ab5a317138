/*
 * The launcher class is not hard-coded: it is resolved from the package's launch intent. The run
 * waits until the store holds at least as many saved devices as there are simulated UIDs.
 * Discovery and the static receiver are then closed so that the captured screen no longer changes.
 * Native graphics mode lets decor.draw produce real pixels for the PNG. dump walks the view tree
 * recursively and prints only visible views.
 */
package com.velnorel.gxipc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tutk.IOTC.SimulatedDiscovery;
import com.velnorel.gxipc.devices_activity.DevicesUIDReceiver;
import com.velnorel.gxipc.devices_activity.recycleview.DevicesBean;
import com.velnorel.gxipc.util.ListDataSave;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts" the app: launches its launcher activity, prints what the screen shows and
 * saves it as target/screen.png. Run: mvn -q test -Dtest=StartTest [-Dstart.qualifiers=zh]
 * Two simulated cameras answer the launcher's LAN discovery, so the list shows the cars it found.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start() throws Exception {
        // An optional resource qualifier string such as zh changes language or configuration
        // before anything is built; the empty default leaves Robolectric's own configuration.
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        String[] uids = {"GXCARDEMO00000000001", "GXCARDEMO00000000002"};
        SimulatedDiscovery discovery = new SimulatedDiscovery("127.0.0.2", uids);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        ListDataSave saved = new ListDataSave(activity, "devices_beans_table");
        // Completion is judged by the saved list rather than the grid, and counts every stored
        // entry, not only these two UIDs.
        TestUtil.waitFor("the cars on the LAN", () -> saved.getDataList("devices_beans", DevicesBean[].class).size() >= uids.length);
        discovery.close();
        // The static receiver is stopped after discovery so that no late answer changes the
        // screen; then 100 ms of looper time lets pending UI work finish.
        DevicesUIDReceiver.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View decor = activity.getWindow().getDecorView();
        System.out.println("Launched " + launch.getComponent().flattenToShortString() + " (" + activity.getTitle() + ")");
        dump(decor, "");
        // Sized to the laid-out decor view; a width or height of zero would make createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The relative path resolves against the working directory the test runs in; PNG is
        // lossless, so the quality value of 100 has no effect.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Prints one line per visible view, indented two spaces per level: the class name, the
     * resource entry name if any, quoted text for TextViews, then left,top and size, e.g. TextView
     * #title "Devices" [0,0 1080x96]. A view that is invisible or gone is skipped together with
     * its whole subtree.
     */
    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
