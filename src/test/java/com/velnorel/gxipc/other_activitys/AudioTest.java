/*
 * Exercises the control screen's audio paths against a simulated camera. Listening plays the
 * camera's G.711 frames through AudioTrack, and talking encodes microphone PCM and sends it. Music
 * from a bundled MP3 is decoded, mixed, resampled and sent on the same speaker channel.
 * Robolectric shadows replace AudioTrack, AudioRecord, MediaExtractor and MediaCodec, and the
 * helper music wires the last two to the asset. Each test must call launch, which opens the device
 * before ControlActivity is built, because tearDown releases that device.
 */
package com.velnorel.gxipc.other_activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.tutk.IOTC.SimulatedCamera;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.R;
import com.velnorel.gxipc.TestUtil;
import com.velnorel.gxipc.player_speaker.G711;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final String UID = "AUDIOTEST00000000001";
    private SimulatedCamera cam;
    private Devices devices;

    @Before
    public void setUp() {
        // The camera accepts only the password pw, so launch("wrong") yields a failed connect.
        cam = SimulatedCamera.add(UID, "pw");
    }

    @After
    public void tearDown() {
        // devices is assigned only in launch, so a test that never launches would fail here.
        devices.release();
        SimulatedCamera.removeAll();
        // Clears the file-descriptor transform and the data source that music installs.
        DataSource.reset();
    }

    private ControlActivity launch(String password) {
        // Opened and made the application's current device before the activity is built; the
        // activity is started without any intent extras.
        devices = TestUtil.openDevice(UID, password);
        return Robolectric.buildActivity(ControlActivity.class).setup().get();
    }

    @Test
    public void listenPlaysTheCamerasSoundUntilOff() {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Records every PCM buffer handed to an AudioTrack, in order; copy-on-write lets the test
        // read the list while playback appends to it.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.add(pcm));
        ToggleButton audio = launch("pw").findViewById(R.id.audio);
        audio.performClick();
        TestUtil.waitFor("sound played", () -> played.size() >= 4);
        for (int i = 0; i < 4; i++) {
            byte[] expected = new byte[320];
            // Each camera frame has 160 G.711 bytes, which decode to 160 16-bit samples, 320
            // bytes. The first four played buffers must match the first four frames exactly.
            G711.decode(cam.audioFrames.get(i), 0, 160, expected);
            assertArrayEquals(expected, played.get(i));
        }
        audio.performClick();
        // Unchecking must stop the camera's audio stream, not just the local playback.
        TestUtil.waitFor("camera audio off", () -> !cam.audioStreaming);
    }

    @Test
    public void failedConnectUnchecksListenAndPutsMusicBack() {
        ControlActivity activity = launch("wrong");
        ToggleButton audio = activity.findViewById(R.id.audio);
        audio.performClick();
        // With the wrong password the connect fails, and the app itself unchecks the toggle.
        TestUtil.waitFor("listen unchecked", () -> !audio.isChecked());
        activity.findViewById(R.id.btn_show_music_list).performClick();
        Spinner music = activity.findViewById(R.id.music_spinner);
        // Picking a track while the device is unreachable must put the spinner back to entry 0.
        music.setSelection(1);
        TestUtil.waitFor("music back to none", () -> music.getSelectedItemPosition() == 0);
    }

    @Test
    public void talkSendsTheMicrophoneAsG711AndClosesTheChannel() {
        // 8000 bytes of little-endian 16-bit sine, 4000 samples; G.711 gives one byte per sample,
        // so the camera should get 4000 bytes.
        byte[] mic = new byte[8000];
        for (int i = 0; i < mic.length / 2; i++) {
            short s = (short) (12000 * Math.sin(i / 3.0));
            mic[2 * i] = (byte) s;
            mic[2 * i + 1] = (byte) (s >> 8);
        }
        int[] read = {0};
        // The fake microphone hands out the buffer in pieces of the requested size and returns 0
        // once it is used up. It sleeps 10 ms per read to pace the recording thread.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int n = Math.min(size, mic.length - read[0]);
                System.arraycopy(mic, read[0], buffer, offset, n);
                read[0] += n;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
        ToggleButton voice = launch("pw").findViewById(R.id.btn_voice);
        voice.performClick();
        TestUtil.waitFor("microphone sent", () -> cam.speakerReceived.size() >= 4000);
        byte[] expected = new byte[4000];
        G711.encode(mic, 0, mic.length, expected);
        // The camera must hold exactly the G.711 encoding of the whole microphone buffer, in
        // order.
        assertArrayEquals(expected, cam.speakerReceived.toByteArray());
        voice.performClick();
        // Unchecking talk closes the speaker channel on the camera side.
        TestUtil.waitFor("speaker channel closed", () -> !cam.speakerChannelOpen);
    }

    /**
     * Robolectric has no MP3 decoder. The extractor is fed the asset's own bytes, keyed by where
     * the asset the app opens with openFd lies in the APK; the decoder answers each input buffer
     * with 1152 stereo frames at 44.1 kHz, 26 periods of a tone (995 Hz) plus (left) or minus
     * (right) 78 periods of another, so only a right mix to mono leaves the tone. It starts once
     * the speaker channel is open: the app paces decoding by the extractor's sample times, which
     * Robolectric leaves at 0, and a programmatic pick reaches onItemSelected twice.
     */
    @Test
    public void musicIsDecodedMixedResampledAndSentUntilEntry0() throws Exception {
        ControlActivity activity = launch("pw");
        // Stereo at 44.1 kHz with a stated 64 kbit/s bit rate.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        CountDownLatch start = music(activity, format, (in, out) -> {
            // At most 1152 frames, each a left short then a right short, 4 bytes per frame: 4608
            // bytes, the size of the codec's output buffer.
            for (int i = 0; in.hasRemaining() && i < 1152; i++) {
                double tone = 8000 * Math.sin(2 * Math.PI * 26 * i / 1152), other = 4000 * Math.sin(2 * Math.PI * 78 * i / 1152);
                out.putShort((short) Math.round(tone + other)).putShort((short) Math.round(tone - other));
            }
        });
        activity.findViewById(R.id.btn_show_music_list).performClick();
        Spinner music = activity.findViewById(R.id.music_spinner);
        music.setSelection(1);
        TestUtil.waitFor("speaker channel", () -> devices.getSpeakCommunicator().isConnected());
        start.countDown();
        // 800 G.711 bytes are 800 samples at 8 kHz, a tenth of a second.
        TestUtil.waitFor("music sent", () -> cam.speakerReceived.size() >= 800);
        byte[] pcm = new byte[1600];
        G711.decode(cam.speakerReceived.toByteArray(), 0, 800, pcm);
        for (int k = 0; k < 800; k++) {
            // The tone runs at 26*44100/1152 = 995.3125 cycles per second, so sample k at 8 kHz
            // should be 8000*sin(2*pi*995.3125*k/8000). The other tone must be gone, within a
            // tolerance of 300.
            assertEquals("sample " + k, 8000 * Math.sin(2 * Math.PI * 26 * 44100 / 1152 * k / 8000), (short) ((pcm[2 * k] & 0xff) | pcm[2 * k + 1] << 8), 300);
        }
        // Choosing entry 0 stops the music and closes the speaker channel.
        music.setSelection(0);
        TestUtil.waitFor("speaker channel closed", () -> !cam.speakerChannelOpen);
    }

    /**
     * The extractor gets the asset's own bytes as a track of this format; the decoder answers each
     * input buffer with what decode writes (4608 bytes at most), once the returned latch is opened.
     */
    private static CountDownLatch music(ControlActivity activity, MediaFormat format, BiConsumer<ByteBuffer, ByteBuffer> decode) throws Exception {
        // Reads the whole asset; its length and its start offset within the APK come from the
        // descriptor.
        AssetFileDescriptor fd = activity.getAssets().openFd("mp3/music1.mp3");
        byte[] mp3 = new byte[(int) fd.getLength()];
        new DataInputStream(fd.createInputStream()).readFully(mp3);
        // Every descriptor the app hands to the extractor is named apk@offset, so the app's own
        // openFd of this asset resolves to the track registered next.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "apk@" + offset);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("apk@" + fd.getStartOffset()), format, mp3);
        CountDownLatch start = new CountDownLatch(1);
        // Input buffers of 4096 bytes and output buffers of 4608, one buffer of 1152 stereo 16-bit
        // frames.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(4096, 4608, (in, out) -> {
            try {
                // Waits up to 5 s for the latch and then decodes anyway; an interrupt drops this
                // buffer without output.
                start.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            decode.accept(in, out);
            // Marks the input as fully read, whatever decode consumed.
            in.position(in.limit());
        }));
        return start;
    }

    /**
     * Music picked while talking, from a mono track that states no bit rate, each decoded buffer
     * more than half full.
     */
    @Test
    public void musicWhileTalkingReleasesTheMicrophoneAndSendsMono() throws Exception {
        // A microphone that returns no data, every 10 ms, so it stays open while adding nothing to
        // the camera's buffer.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                SystemClock.sleep(10);
                return 0;
            }
        });
        ControlActivity activity = launch("pw");
        activity.findViewById(R.id.btn_voice).performClick();
        // The speaker object and its mAudioRecord field are read by reflection; a non-null
        // mAudioRecord means the microphone is open.
        Object speaker = ReflectionHelpers.getField(activity, "speaker");
        TestUtil.waitFor("microphone", () -> ReflectionHelpers.getField(speaker, "mAudioRecord") != null);
        // Mono at 8 kHz with no bit rate key. Each buffer gets 1153 samples, 2306 bytes, just over
        // half of the 4608-byte output buffer.
        CountDownLatch start = music(activity, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 8000, 1), (in, out) -> {
            for (int i = 0; i < 1153; i++) out.putShort((short) (8000 * Math.sin(i / 3.0)));
        });
        activity.findViewById(R.id.btn_show_music_list).performClick();
        ((Spinner) activity.findViewById(R.id.music_spinner)).setSelection(1);
        // Picking music must release the microphone while the decoder is still held by the latch.
        TestUtil.waitFor("microphone released", () -> ReflectionHelpers.getField(speaker, "mAudioRecord") == null);
        start.countDown();
        // 1153 G.711 bytes equal one decoded buffer's samples at one byte per sample.
        TestUtil.waitFor("music sent", () -> cam.speakerReceived.size() >= 1153);
    }
}
