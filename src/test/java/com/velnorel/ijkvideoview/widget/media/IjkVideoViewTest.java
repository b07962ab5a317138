/*
 * Robolectric tests, run with native graphics, of the video view inside the control and playback
 * screens, fed by a simulated camera. They cover live frames reaching the view's image views,
 * record-file playback, photo capture, MP4 recording with its timer and its failure path, the 720p
 * quality toggle and the two-eye VR mode. setUp registers the camera and opens the device for each
 * test. play builds a screen and waits until the view reports that it is playing. tearDown pauses
 * any screen still open before it releases the device, waits for the release and then removes the
 * simulated cameras.
 */
package com.velnorel.ijkvideoview.widget.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.Constants;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;
import com.velnorel.gxipc.other_activitys.ControlActivity;
import com.velnorel.gxipc.other_activitys.PlayBackActivity;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IjkVideoViewTest {
    private static final String UID = "VIDEOTEST00000000001";
    private SimulatedCamera cam;
    private Devices devices;
    private ActivityController<? extends Activity> controller;
    private IjkVideoView view;

    @Before
    public void setUp() {
        cam = SimulatedCamera.add(UID, "pw");
        devices = TestUtil.openDevice(UID, "pw");
    }

    @After
    public void tearDown() {
        // controller is null when no screen was built, as in stopBeforeAnyFrameReportsNotFinished,
        // or when a test has already destroyed its screen and cleared the field.
        if (controller != null) controller.pause();
        devices.release();
        TestUtil.waitFor("release", devices::isRelease);
        SimulatedCamera.removeAll();
    }

    private Activity play(Class<? extends Activity> screen) {
        controller = Robolectric.buildActivity(screen).setup();
        view = controller.get().findViewById(R.id.ijkplayer);
        TestUtil.waitFor("video", view::isPlaying);
        return controller.get();
    }

    private Bitmap shown(int eye) {
        // The view's first child is a group with one image view per eye: index 0 is the left eye
        // and index 1 the right eye, which the VR test shows as hidden until VR is on.
        ImageView image = (ImageView) ((ViewGroup) view.getChildAt(0)).getChildAt(eye);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void liveVideoOverTutkReachesTheView() {
        play(ControlActivity.class);
        Bitmap first = shown(0);
        int sent = cam.framesSent;
        // Waiting for at least three frames beyond the count taken after the first picture makes
        // it certain that newer frames were sent before the bitmap is compared.
        TestUtil.waitFor("more frames", () -> cam.framesSent > sent + 2);
        // A new frame shows up as a different bitmap object, so a changed reference is the check
        // that the picture was replaced.
        assertNotSame(first, shown(0));
        assertTrue(cam.liveStreaming);
        // Every frame came over TUTK and none over the direct link.
        assertEquals(0, cam.directFramesSent);
    }

    @Test
    public void playbackPlaysTheChosenRecordFile() {
        cam.recordFiles.add("rec_001.mp4");
        // The playback name is set before the screen opens, so the player asks the camera for that
        // file and not for the live stream.
        devices.getVideoCommunicator().setPlaybackUrl("rec_001.mp4");
        play(PlayBackActivity.class);
        assertEquals("rec_001.mp4", cam.playbackName);
        assertFalse(cam.liveStreaming);
    }

    @Test
    public void takePhotoWritesJpegAndPlaysShutter() {
        Activity activity = play(ControlActivity.class);
        activity.findViewById(R.id.btn_takephoto).performClick();
        File[] files = new File(Constants.getMediaPath(activity)).listFiles();
        assertEquals(1, files.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds makes BitmapFactory read only the header, which fills outMimeType,
        // outWidth and outHeight without decoding any pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files[0].getPath(), size);
        assertEquals("image/jpeg 1280x720", size.outMimeType + " " + size.outWidth + "x" + size.outHeight);
        // mSoundPool is a private field of the activity, read by reflection so that Robolectric's
        // shadow can report which resources it played.
        SoundPool pool = ReflectionHelpers.getField(activity, "mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.shutter));
    }

    @Test
    public void recordWritesMp4AndRunsTheTimer() throws Exception {
        // Robolectric's MediaCodec is a fake that copies input to output (512-byte buffers unless
        // configured): here the encoder takes a 1280x720 frame and gives a 5-byte "access unit".
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1382400, 5,
                (in, out) -> out.put(new byte[]{0, 0, 0, 1, 0x65})));
        Activity activity = play(ControlActivity.class);
        ToggleButton record = activity.findViewById(R.id.btn_record);
        TextView time = activity.findViewById(R.id.record_time_text);
        record.performClick();
        assertEquals(View.VISIBLE, time.getVisibility());
        // The timer reads 00:01 once about a second of recording has passed.
        TestUtil.waitFor("timer", () -> "00:01".equals(time.getText().toString()));
        record.performClick();
        assertEquals(View.INVISIBLE, time.getVisibility());
        // The recording is the only file in the media folder, so index 0 is the MP4.
        File mp4 = new File(Constants.getMediaPath(activity)).listFiles()[0];
        // The path reaching the media scanner is taken as the sign that the MP4 was finished.
        TestUtil.waitFor("finished", () -> ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
        // Robolectric's MediaMuxer writes the samples one after another, without MP4 boxes.
        byte[] data = Files.readAllBytes(mp4.toPath());
        // Each encoded frame adds 5 bytes, so the length must be a multiple of 5 and cover at
        // least five frames; seven frames, for example, give 35 bytes.
        assertTrue(data.length >= 5 * 5 && data.length % 5 == 0);
        // The file ends with the last byte of the last 5-byte unit.
        assertEquals(0x65, data[data.length - 1]);
    }

    @Test
    public void closingWhileRecordingFinishesTheMp4AndStopsTheTimer() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1382400, 5,
                (in, out) -> out.put(new byte[]{0, 0, 0, 1, 0x65})));
        Activity activity = play(ControlActivity.class);
        activity.findViewById(R.id.btn_record).performClick();
        TestUtil.waitFor("timer", () -> "00:01".equals(((TextView) activity.findViewById(R.id.record_time_text)).getText().toString()));
        controller.pause().stop().destroy();
        // Cleared so tearDown does not pause a screen that is already destroyed.
        controller = null;
        File mp4 = new File(Constants.getMediaPath(activity)).listFiles()[0];
        TestUtil.waitFor("finished", () -> ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
        // countRecordTimeTask is a private field, read by reflection to check that closing the
        // screen disposed the timer.
        assertTrue(ReflectionHelpers.<Disposable>getField(activity, "countRecordTimeTask").isDisposed());
    }

    @Test
    public void recordFailureUnchecksWithToast() throws Exception {
        // No encoder is added here, so the recording meets Robolectric's default 512-byte input
        // buffers.
        Activity activity = play(ControlActivity.class);
        // Robolectric's default encoder takes 512-byte input buffers: the first frame fails after
        // the MP4 was created, and the broken file goes.
        ToggleButton record = activity.findViewById(R.id.btn_record);
        record.performClick();
        TestUtil.waitFor("toast", () -> "Recording failed".equals(ShadowToast.getTextOfLatestToast()));
        // A failed recording unchecks the button, hides the timer and leaves no file in the media
        // folder.
        assertFalse(record.isChecked());
        assertEquals(View.INVISIBLE, ((TextView) activity.findViewById(R.id.record_time_text)).getVisibility());
        assertEquals(0, new File(Constants.getMediaPath(activity)).listFiles().length);
    }

    @Test
    public void stopBeforeAnyFrameReportsNotFinished() throws Exception {
        // This view never plays, so no frame reaches the encoder before stopRecord.
        IjkVideoView idle = new IjkVideoView(RuntimeEnvironment.getApplication());
        File mp4 = File.createTempFile("video", ".mp4");
        AtomicReference<String> result = new AtomicReference<>();
        // Records a 1280x720 video, with 1 << 20 (1048576) as the third argument, into a temporary
        // file; each callback stores a label, so the test can see which one ran.
        idle.startRecord(1280, 720, 1 << 20, mp4.getPath(), new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
            public void onEncodingProcessNotFinishErro() { result.set("not finished"); }

            public void onEncoderErro(String erroInfo) { result.set(erroInfo); }

            public void onFinish() { result.set("finished"); }
        });
        idle.stopRecord();
        TestUtil.waitFor("result", () -> result.get() != null);
        assertEquals("not finished", result.get());
        // Stopping before any frame reports not finished and deletes the file that createTempFile
        // made.
        assertFalse(mp4.exists());
    }

    @Test
    public void toggle720pSendsQualityAndFlipsBackOnFailure() {
        Activity activity = play(ControlActivity.class);
        // The command channel must be connected and the camera at quality 2 before the toggle is
        // used.
        TestUtil.waitFor("connected", () -> devices.getCMDCommunicator().isConnected() && cam.videoQuality == 2);
        ToggleButton toggle = activity.findViewById(R.id.toggle_720p);
        // The toggle is marked pressed, as a finger would leave it, before each click.
        toggle.setPressed(true);
        toggle.performClick();
        TestUtil.waitFor("quality 1", () -> cam.videoQuality == 1);
        // With the link dropped, the second switch fails: the toggle unchecks again and the camera
        // stays at quality 1.
        cam.dropLink();
        toggle.performClick();
        TestUtil.waitFor("flipped back", () -> !toggle.isChecked());
        assertEquals(1, cam.videoQuality);
    }

    @Test
    public void vrShowsThePictureTwice() {
        Activity activity = play(ControlActivity.class);
        View right = ((ViewGroup) view.getChildAt(0)).getChildAt(1);
        assertEquals(View.GONE, right.getVisibility());
        activity.findViewById(R.id.toggle_vr).performClick();
        assertEquals(View.VISIBLE, right.getVisibility());
        // In VR mode both eyes show the same bitmap object.
        TestUtil.waitFor("both eyes", () -> shown(0) == shown(1));
        activity.findViewById(R.id.toggle_vr).performClick();
        assertEquals(View.GONE, right.getVisibility());
    }
}
