/*
 * Robolectric tests that drive the playback-file list screen against a simulated camera holding 23
 * record names. They cover paging ten rows at a time, pull-to-refresh, a reply too long to read,
 * the no-device case, deleting after a confirmation and tapping a row to play it. Each test that
 * needs a device opens it and connects its command channel before building the activity, then
 * waits for the adapter to fill. tearDown releases the device and waits for the release before
 * removing the simulated cameras, so the next test starts with none registered.
 */
package com.velnorel.gxipc.selete_playback_video_activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;
import com.velnorel.gxipc.other_activitys.PlayBackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectPlaybackVideoActivityTest {
    private static final String UID = "PLAYBACKTEST00000001";
    /**
     * JUnit builds a new instance for each test, so this initializer registers the camera again
     * before every test; tearDown's removeAll undoes it.
     */
    private final SimulatedCamera cam = SimulatedCamera.add(UID, "pw");
    private Devices devices;
    private SelectPlaybackVideoActivity a;
    private ListView list;
    private PlaybackVideoDataAdapter rows;

    @Before
    public void setUp() {
        // The 23 names rec00 to rec22 make two full pages of ten and one short page of three, and
        // the short page is what ends the loading in the paging test.
        for (int i = 0; i < 23; i++) cam.recordFiles.add(String.format("rec%02d.mp4", i));
    }

    @After
    public void tearDown() {
        // Stays null when a test never called openConnected, as in
        // withoutADeviceTheListStaysEmpty.
        if (devices != null) {
            devices.release();
            TestUtil.waitFor("release", devices::isRelease);
        }
        SimulatedCamera.removeAll();
    }

    /** The control screen has the command channel connected before the list is opened. */
    private void openConnected() {
        devices = TestUtil.openDevice(UID, "pw");
        devices.getCMDCommunicator().connect();
        TestUtil.waitFor("connected", devices.getCMDCommunicator()::isConnected);
        // The activity is built only after the command channel reports connected, so the screen
        // finds the channel already up when it asks for the list.
        a = Robolectric.buildActivity(SelectPlaybackVideoActivity.class).setup().get();
    }

    private void launchConnected() {
        openConnected();
        list = a.findViewById(R.id.file_list_view);
        rows = (PlaybackVideoDataAdapter) list.getAdapter();
        // Waits for at least one full page before any test looks at the rows.
        TestUtil.waitFor("first page", () -> rows.getCount() >= 10);
    }

    @Test
    public void listsTenAPageAndLoadsMoreUntilAShortPage() throws Exception {
        launchConnected();
        assertEquals(10, rows.getCount());
        // Selecting the last row of a page is how the test asks for the next page: after row 9 the
        // count goes from 10 to 20, and after row 19 it goes to 23.
        list.setSelection(9);
        TestUtil.waitFor("second page", () -> rows.getCount() == 20);
        list.setSelection(19);
        TestUtil.waitFor("last page", () -> rows.getCount() == 23);
        assertEquals("rec22.mp4", rows.getData().get(22));
        list.setSelection(22);
        // After the short page of three (23 = 2 * 10 + 3), selecting the end must bring no further
        // page; the sleep leaves time for a stray request to arrive before the count is checked
        // again.
        Thread.sleep(300);
        TestUtil.waitFor("no more pages", () -> rows.getCount() == 23);
    }

    /** A finger moving down 5 px at a time, from near the top of the view. */
    private static void pull(View view) {
        // Every event shares this down time and is spaced 10 ms apart, so the 40 moves plus the up
        // span 410 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int i = 1; i <= 40; i++) {
            // Move i lands at y = 10 + 5i, so the last move reaches y = 210, 200 px below the
            // touch-down point.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + i * 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, 50, 210, 0));
    }

    @Test
    public void pullingDownFromTheTopRefreshesAScrolledListScrolls() {
        launchConnected();
        // With the first file gone, rec01 can head the list only if it was loaded again.
        cam.recordFiles.remove("rec00.mp4");
        pull(a.findViewById(R.id.refresh_view));
        TestUtil.waitFor("refreshed", () -> "rec01.mp4".equals(rows.getData().get(0)));

        list.setSelection(3);
        pull(a.findViewById(R.id.refresh_view));
        // Once the list is scrolled to row 3, the same pull has to bring earlier rows back into
        // view.
        assertTrue(list.getFirstVisiblePosition() < 3);
    }

    /** Ten long names do not fit the command channel's 2 KB reply buffer: the cut reply ends the loading. */
    @Test
    public void aReplyThatCannotBeReadEndsTheLoading() {
        cam.recordFiles.clear();
        // %0250d pads the number to 250 digits, so each name is 254 characters; ten of them take
        // 2540 bytes, more than the 2048 the buffer holds.
        for (int i = 0; i < 10; i++) cam.recordFiles.add(String.format("%0250d.mp4", i));
        openConnected();
        // The test takes the refresh view's alpha returning to 1 as the sign that loading has
        // ended.
        TestUtil.waitFor("loading ended", () -> a.findViewById(R.id.refresh_view).getAlpha() == 1f);
        assertEquals(0, a.<ListView>findViewById(R.id.file_list_view).getCount());
    }

    @Test
    public void withoutADeviceTheListStaysEmpty() {
        ActivityController<SelectPlaybackVideoActivity> c = Robolectric.buildActivity(SelectPlaybackVideoActivity.class).setup();
        TestUtil.waitFor("idle", () -> true);
        assertEquals(0, c.get().<ListView>findViewById(R.id.file_list_view).getCount());
        c.destroy();
    }

    private void delete(int row) {
        // Passing null as the convert view builds a fresh row for that position; its delete button
        // opens a confirmation dialog, and the dialog's positive button then confirms it.
        rows.getView(row, null, list).findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteAfterConfirmingRemovesTheFile() {
        launchConnected();
        delete(2);
        TestUtil.waitFor("deleted", () -> rows.getCount() == 9);
        assertFalse(cam.recordFiles.contains("rec02.mp4"));
        assertFalse(rows.getData().contains("rec02.mp4"));
        assertEquals(a.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());

        // After the first delete, row 2 holds rec03, so this second delete targets a file that the
        // camera no longer has.
        cam.recordFiles.remove("rec03.mp4"); // gone already: the camera does not answer
        delete(2);
        TestUtil.waitFor("failure", () -> a.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed delete leaves the row where it was and the count at nine.
        assertEquals("rec03.mp4", rows.getData().get(2));
        assertEquals(9, rows.getCount());
    }

    @Test
    public void tappingARowPlaysThatFile() {
        launchConnected();
        // Position 4 holds rec04, the name the camera is expected to play.
        list.performItemClick(null, 4, 4);
        assertEquals(PlayBackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        devices.getVideoCommunicator().connect(); // what the player view does once it plays
        TestUtil.waitFor("playback", () -> "rec04.mp4".equals(cam.playbackName));
    }
}
