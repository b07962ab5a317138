/*
 * Checks the help screen. Choosing a language saves the locale and restarts the screen in that
 * language, the manual opens and closes, and the media folder button lists saved files newest
 * first and opens one in a viewer. After each navigation the started intent is taken from the
 * shadow and that activity is built by hand, because Robolectric does not launch it.
 */
package com.velnorel.gxipc.other_activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnorel.gxipc.Constants;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.media_file_activity.MediaFileActivity;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Asserts that the intent targets the expected class before building and resuming that
        // activity from it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedLanguageIsSavedAndShownByEveryScreen() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Picking a language saves the locale, finishes this screen and starts a new help screen.
        help.findViewById(R.id.china).performClick();
        assertEquals(Locale.CHINA, Constants.loadLocale(app));
        assertTrue(help.isFinishing());
        // The new screen shows its manual button label in Chinese and stays open.
        HelpActivity chinese = open(HelpActivity.class, shadowOf(help).getNextStartedActivity());
        assertEquals("使用说明", text(chinese, R.id.btn_manual));
        assertFalse(chinese.isFinishing());

        chinese.findViewById(R.id.japan).performClick();
        // Picking another language restarts the screen again.
        assertEquals(HelpActivity.class.getName(), shadowOf(chinese).getNextStartedActivity().getComponent().getClassName());
        // A restart: a fresh screen reads the saved choice, checks it and stays.
        HelpActivity japanese = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(((RadioButton) japanese.findViewById(R.id.japan)).isChecked());
        assertFalse(japanese.isFinishing());
        // Nothing is started: a screen whose saved locale already applies does not restart itself.
        assertNull(shadowOf(japanese).getNextStartedActivity());
        assertEquals("取扱説明書", text(japanese, R.id.btn_manual));
        // The manual text follows the saved Japanese locale as well.
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        assertTrue(text(manual, R.id.manual_text).startsWith("車を探す"));

        japanese.findViewById(R.id.china_hk).performClick();
        // The Hong Kong option is expected to give the traditional Chinese label.
        HelpActivity traditional = open(HelpActivity.class, shadowOf(japanese).getNextStartedActivity());
        assertEquals("使用說明", text(traditional, R.id.btn_manual));
    }

    @Test
    public void manualShowsItsTextAndGoesBack() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.btn_manual).performClick();
        ManualActivity manual = open(ManualActivity.class, shadowOf(help).getNextStartedActivity());
        // No language is picked in this test, so the manual shows the default manual text.
        assertEquals(app.getString(R.string.manual_text), text(manual, R.id.manual_text));
        manual.findViewById(R.id.btn_back).performClick();
        assertTrue(manual.isFinishing());
    }

    @Test
    public void mediaFolderListsNewestFirstAndOpensOne() throws Exception {
        // Storage permissions are granted so the media screen can read the folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.btn_folder).performClick();
        MediaFileActivity empty = open(MediaFileActivity.class, shadowOf(help).getNextStartedActivity());
        // The folder starts empty, so only the empty-state view is expected.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.media_file_empty).getVisibility());

        File folder = new File(Constants.getMediaPath(app));
        folder.mkdirs();
        File video = new File(folder, "video_20240101_100000_1.mp4"), photo = new File(folder, "pic_20240101_090000_2.jpg");
        video.createNewFile();
        photo.createNewFile();
        // The photo gets the larger modification time, so it is expected first even though the
        // video was created first.
        video.setLastModified(1000000000000L);
        photo.setLastModified(2000000000000L);
        // A second visit builds a new media screen, which rescans the folder.
        help.findViewById(R.id.btn_folder).performClick();
        MediaFileActivity media = open(MediaFileActivity.class, shadowOf(help).getNextStartedActivity());
        ListView list = media.findViewById(R.id.media_file_list);
        assertEquals(View.GONE, media.findViewById(R.id.media_file_empty).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(photo.getName(), list.getAdapter().getItem(0));
        // Clicking the photo must start a view intent with the JPEG type and a content URI.
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(media).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals("content", view.getData().getScheme());
    }
}
