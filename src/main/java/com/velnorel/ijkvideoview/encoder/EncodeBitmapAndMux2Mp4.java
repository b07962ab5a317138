/*
 * Turns a stream of Bitmaps into H.264 and writes them to an MP4 file at path. Every codec and
 * muxer step runs as a task on one single-thread executor, in call order. The constructor's task
 * configures and starts the encoder and opens the muxer. Each addFrame task scales the picture,
 * converts it to NV12, queues one input buffer and collects whatever output is ready. The finish
 * task sends end-of-stream, drains until the codec confirms it, then stops and releases
 * everything. The muxer track is added and started only when the codec first reports its output
 * format. Any exception goes to fail, which sets failed so later tasks do nothing.
 */
package com.velnorel.ijkvideoview.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Encodes frames to H.264 and muxes them into an MP4 file. The work runs on a thread of its own, in
 * the order of the calls; the callback is called on that thread.
 */
public class EncodeBitmapAndMux2Mp4 {
    private static final String TAG = "EncodeBitmapAndMux2Mp4";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 10 ms: the wait for a free input buffer, and for output while draining at end of stream.
     */
    private static final long TIMEOUT_US = 10000;
    private final int width, height;
    private final String path;
    private final EncodeStatusCallback callback;
    private final ExecutorService encodeThread = Executors.newSingleThreadExecutor();
    /**
     * Counts addFrame tasks that are queued but not yet running; it is the only field that
     * callers' threads touch.
     */
    private final AtomicInteger waiting = new AtomicInteger();
    /**
     * Reused by every drain call, which is safe because drain only runs on the encode thread.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * track stays -1 until the codec reports its output format; frames counts only frames the
     * codec actually accepted.
     */
    private int track = -1, frames;
    /**
     * Every timestamp is taken relative to this value, so the first encoded frame gets 0 µs.
     */
    private long firstFrameNs;
    private boolean failed;

    public interface EncodeStatusCallback {
        void onEncodingProcessNotFinishErro();

        void onEncoderErro(String erroInfo);

        void onFinish();
    }

    public EncodeBitmapAndMux2Mp4(final int width, final int height, final int bitRate, final int frameRate,
                                  String path, EncodeStatusCallback callback) {
        this.width = width;
        this.height = height;
        this.path = path;
        this.callback = callback;
        encodeThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
                    // This semi-planar layout matches toNV12's output: the Y plane first, then
                    // interleaved U and V bytes.
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                    // A key frame every second.
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    codec = MediaCodec.createEncoderByType(MIME);
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    codec.start();
                    // The muxer is opened here but started later in drain, because a track can
                    // only be added once the codec's output format is known.
                    muxer = new MediaMuxer(EncodeBitmapAndMux2Mp4.this.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (Exception e) {
                    fail(e);
                }
            }
        });
    }

    /**
     * Encodes the picture, scaled to the video size, timed by its arrival. Pictures are dropped while
     * the encoder is a few behind.
     */
    public void addFrame(final Bitmap picture) {
        // Increment first, then check: with three tasks already waiting, the fourth call sees 4,
        // undoes its increment and drops the picture.
        if (waiting.incrementAndGet() > 3) {
            waiting.decrementAndGet();
            return;
        }
        // Taken on the caller's thread, so time spent waiting in the queue does not shift the
        // timestamp.
        final long arrivalNs = System.nanoTime();
        try {
            encodeThread.execute(new Runnable() {
                @Override
                public void run() {
                    // Decrementing as the task starts frees a slot at once for the next addFrame.
                    waiting.decrementAndGet();
                    if (failed) return;
                    try {
                        // frames stays 0 until some feed succeeds, so a dropped first frame lets
                        // the next one reset the origin. Example: arrivals at 5.000 s and 5.033 s
                        // give 0 µs and 33000 µs.
                        if (frames == 0) firstFrameNs = arrivalNs;
                        // feed returns false when no input buffer frees within 10 ms; the frame is
                        // then lost and not counted.
                        if (feed(toNV12(Bitmap.createScaledBitmap(picture, width, height, true)), (arrivalNs - firstFrameNs) / 1000, 0)) {
                            frames++;
                        }
                        // Without end of stream, drain only takes output that is already waiting
                        // and never blocks.
                        drain(false);
                    } catch (Exception e) {
                        fail(e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Once finish() has shut the executor down, new tasks are rejected, so the count is
            // undone here.
            waiting.decrementAndGet(); // finish() came first
        }
    }

    /**
     * Ends the stream and closes the file: onFinish, or onEncodingProcessNotFinishErro when no frame
     * was encoded (the file is then deleted).
     */
    public void finish() {
        // This task is queued behind every pending addFrame task, so all of those run first.
        encodeThread.execute(new Runnable() {
            @Override
            public void run() {
                if (failed) return;
                try {
                    // No frame was ever accepted, so the muxer never started and there is nothing
                    // worth keeping.
                    if (frames == 0) {
                        release();
                        new File(path).delete();
                        callback.onEncodingProcessNotFinishErro();
                        return;
                    }
                    // An empty buffer carrying only the end-of-stream flag.
                    feed(new byte[0], (System.nanoTime() - firstFrameNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drain(true);
                    muxer.stop();
                    release();
                    callback.onFinish();
                } catch (Exception e) {
                    fail(e);
                }
            }
        });
        // shutdown still runs the tasks already queued, including the one above, but rejects any
        // later addFrame.
        encodeThread.shutdown();
    }

    private boolean feed(byte[] yuv, long presentationUs, int flags) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) return false;
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(yuv);
        codec.queueInputBuffer(index, 0, yuv.length, presentationUs, flags);
        return true;
    }

    /**
     * Moves the encoded output to the muxer; at the end of the stream, until the codec has sent all.
     */
    private void drain(boolean endOfStream) {
        // tries counts only empty waits in end-of-stream mode: at most 100 × 10 ms, about one
        // second with no output. Format changes and buffers do not use up tries.
        for (int tries = 0; tries < 100; ) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // addTrack and start must come before any writeSampleData; the track >= 0 check
                // below skips buffers that arrive before this.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config data (SPS/PPS) reaches the muxer through the output format instead.
                if (info.size > 0 && track >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                // The end-of-stream buffer is the codec's last output, so draining is done.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            } else if (!endOfStream) {
                // Not at end of stream: "try again later" (or any other negative code) just ends
                // this pass.
                return;
            } else {
                tries++;
            }
        }
    }

    /**
     * Runs only on the encode thread. Setting failed makes every remaining queued task return at
     * once, and the partial file is deleted.
     */
    private void fail(Exception e) {
        Log.e(TAG, "encoding failed: " + path, e);
        failed = true;
        release();
        new File(path).delete();
        callback.onEncoderErro(e.toString());
    }

    private void release() {
        try {
            if (codec != null) codec.release();
            if (muxer != null) muxer.release();
        } catch (Exception e) {
            Log.e(TAG, "release failed", e);
        }
        // Nulled even if a release call threw, so a second release does nothing.
        codec = null;
        muxer = null;
    }

    /**
     * ARGB pixels to YUV 4:2:0 with interleaved U and V (NV12), BT.601.
     */
    private static byte[] toNV12(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // w*h bytes of Y plus w*h/2 of chroma; 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 limited range. White (255,255,255) gives (56100 + 128) >> 8 =
                // 219, plus 16 = 235; black gives 16.
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U/V pair per 2x2 block, taken from its top-left pixel. For gray pixels the
                // chroma weights sum to 0, which gives 128.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
