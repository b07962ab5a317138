/*
 * Covers the Wi-Fi setup path that sends the network name and password as sound, and the button
 * that fills the name from the phone's Wi-Fi scan. The first test validates the form, then lets
 * the transmit screen play its voice tip and two passes of tones. A Fourier check decodes those
 * tones back into hex symbols and compares them with the encoder's output. RxJava's computation
 * scheduler is replaced by a test scheduler so delays advance on demand, and every PCM buffer
 * written to an AudioTrack is appended to one stream. Both hooks are global, so teardown undoes
 * them.
 */
package com.velnorel.gxipc.other_activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.mylhyl.acp.AcpActivity;
import com.velnorel.acousticcommunicator.encoder.DataEncoder;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;
import com.velnorel.gxipc.widget.APListPopupWindows;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TransmitSoundWaveActivityTest {

    /**
     * Sixteen tone frequencies in Hz for the first pass, one per hex digit, 0 to f in order.
     */
    private static final int[] LOW = {4000, 4200, 4600, 4800, 5000, 5200, 5400, 5600, 5800, 6000, 6200, 6400, 6600, 6800, 7000, 7200};
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Appends each buffer any AudioTrack writes, so the captured bytes hold the tones in play
     * order.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.write(data, 0, data.length);

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void checksTheFieldsThenSendsThemAsSound() throws Exception {
        TestScheduler scheduler = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        ShadowAudioTrack.addAudioDataListener(listener);
        ConfigureDevicesWIFIActivity configure = Robolectric.buildActivity(ConfigureDevicesWIFIActivity.class).setup().get();
        EditText ssid = configure.findViewById(R.id.ssid_edittext), password = configure.findViewById(R.id.password_edittext);
        String ssid33 = "123456789012345678901234567890123";
        // Each row holds an SSID, a password and the toast expected for them: an empty or
        // 33-character SSID, then a 7-character or 33-character password.
        Object[][] bad = {{"", "12345678", R.string.please_enter_available_ssid}, {ssid33, "12345678", R.string.please_enter_available_ssid},
                {"Home", "1234567", R.string.please_enter_available_password}, {"Home", ssid33, R.string.please_enter_available_password}};
        for (Object[] b : bad) {
            ssid.setText((String) b[0]);
            password.setText((String) b[1]);
            configure.findViewById(R.id.btn_next).performClick();
            assertEquals(configure.getString((Integer) b[2]), ShadowToast.getTextOfLatestToast());
        }
        // Non-ASCII characters and a space must pass the check and reach the next screen
        // unchanged.
        ssid.setText("家里的WiFi");
        password.setText("密码 secret");
        configure.findViewById(R.id.btn_next).performClick();
        Intent intent = shadowOf(configure).getNextStartedActivity();
        assertEquals(TransmitSoundWaveActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("家里的WiFi", intent.getStringExtra("ssid"));

        ActivityController<TransmitSoundWaveActivity> controller = Robolectric.buildActivity(TransmitSoundWaveActivity.class, intent).setup();
        // Reaches by reflection the SoundPool captured by the task's onNext callback; renaming the
        // transmitSoundWaveTask field or that callback breaks this lookup.
        SoundPool soundPool = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(controller.get(), "transmitSoundWaveTask"), "onNext"), "val$soundPool");
        // One second of scheduler time is expected to play the voice tip.
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        TestUtil.waitFor("the voice tip", () -> shadowOf(soundPool).wasResourcePlayed(R.raw.voice_tip));
        String text = DataEncoder.encodeSSIDWiFi("家里的WiFi", "密码 secret");
        // Five more seconds play the first pass, in the low band.
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(text, heard(LOW, text.length()));
        int[] high = new int[16];
        // Second-pass band: 15000 Hz for digit 0 up to 18000 Hz for f, in 200 Hz steps.
        for (int i = 0; i < 16; i++) high[i] = 15000 + i * 200;
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(text, heard(high, text.length()));

        controller.get().findViewById(R.id.btn_stop_configure).performClick();
        assertTrue(controller.get().isFinishing());
        // After stopping, no further timer tick may write audio; the clock is pushed 10 s and 300
        // ms of real time is allowed for a late write to show up.
        controller.pause().stop();
        scheduler.advanceTimeBy(10, TimeUnit.SECONDS);
        Thread.sleep(300);
        // heard has just cleared the stream, so zero bytes means nothing played after the stop.
        assertEquals(0, written.size());
    }

    @Test
    public void listButtonShowsThePhonesWifiScanOnceLocationIsGranted() {
        List<ScanResult> scan = new ArrayList<>();
        // The quoted name checks that the quotes are stripped when that row is picked.
        for (String name : new String[]{"Office", "\"Home\"", "Cafe"}) {
            ScanResult result = new ScanResult();
            result.SSID = name;
            scan.add(result);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        ConfigureDevicesWIFIActivity configure = Robolectric.buildActivity(ConfigureDevicesWIFIActivity.class).setup().get();
        configure.findViewById(R.id.btn_show_ap).performClick();
        AcpActivity acp = Robolectric.buildActivity(AcpActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(acp).getLastRequestedPermission().requestedPermissions;
        // Both location permissions are denied, so the list must not appear.
        acp.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        APListPopupWindows list = ReflectionHelpers.getField(configure, "apListPopupWindows");
        assertFalse(list.isShowing());

        // With the permissions granted up front, the second click skips the request and shows the
        // list.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        configure.findViewById(R.id.btn_show_ap).performClick();
        list = ReflectionHelpers.getField(configure, "apListPopupWindows");
        assertTrue(list.isShowing());
        ListView rows = (ListView) list.getContentView();
        assertEquals(3, rows.getCount());
        shadowOf(rows).performItemClick(1);
        assertEquals("Home", ((EditText) configure.findViewById(R.id.ssid_edittext)).getText().toString());
        assertFalse(list.isShowing());
    }

    /**
     * Waits for n 50 ms tones and maps each to the hex digit of its strongest frequency.
     */
    private String heard(int[] freqs, int n) {
        // 50 ms at 44100 samples per second is 2205 samples, each two bytes of 16-bit PCM.
        int len = 2205;
        // For n = 4 tones this waits for 4 * 2205 * 2 = 17640 bytes.
        TestUtil.waitFor("the tones", () -> written.size() >= n * len * 2);
        byte[] pcm = written.toByteArray();
        // Clearing the stream means the next call reads only tones played after these.
        written.reset();
        StringBuilder symbols = new StringBuilder();
        for (int t = 0; t < n; t++) {
            int best = 0;
            double bestPower = 0;
            for (int k = 0; k < 16; k++) {
                double re = 0, im = 0;
                for (int i = 0; i < len; i++) {
                    int at = (t * len + i) * 2;
                    // Rebuilds a signed 16-bit little-endian sample from its low and high bytes.
                    short s = (short) (pcm[at] & 0xff | pcm[at + 1] << 8);
                    // Correlates the tone's samples with a cosine and a sine at frequency k; the
                    // squared magnitude of the two sums is the tone's power there.
                    re += s * Math.cos(2 * Math.PI * freqs[k] * i / 44100);
                    im += s * Math.sin(2 * Math.PI * freqs[k] * i / 44100);
                }
                if (re * re + im * im > bestPower) {
                    bestPower = re * re + im * im;
                    best = k;
                }
            }
            // The index of the strongest frequency becomes a hex digit; for example, 11 gives 'b'.
            symbols.append(Character.forDigit(best, 16));
        }
        return symbols.toString();
    }
}
