/*
 * Shows the frames a VideoCommunicator delivers. start() runs a loop on an RxJava io thread that
 * connects, reads each frame into one reused buffer and has FramePlayer render it to a Bitmap.
 * Each rendered Bitmap is stored in the volatile picture, passed to the encoder while recording,
 * and displayed by posting showPicture to the main thread. The first rendered frame posts
 * onPrepared. A failed connect, or a -1 read after playing began, posts onError. Both listeners
 * are called on the main thread through mainHandler. stopPlayback disposes the loop and
 * disconnects. startRecord and stopRecord swap the volatile encoder, which the loop reads once per
 * frame.
 */
package com.velnorel.ijkvideoview.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import tv.danmaku.ijk.media.player_gx.FramePlayer;
import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

/**
 * Plays the frames a VideoCommunicator delivers: start() connects it and reads frame after frame on a
 * background thread until stopPlayback(); the player turns each frame into a picture, which is shown,
 * kept for capture() and, while recording, encoded.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideoCommunicator videoCommunicator;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private LinearLayout renderView;
    private boolean vrMode;
    private Disposable playTask;
    private volatile boolean playing;
    /**
     * The latest rendered frame: written by the read loop, read on the main thread by showPicture
     * and capture.
     */
    private volatile Bitmap picture;
    /**
     * The loop copies this into a local variable, so a stopRecord between the null check and
     * addFrame cannot leave it calling on null.
     */
    private volatile EncodeBitmapAndMux2Mp4 encoder;

    /**
     * Sets the same Bitmap on both ImageViews, including a hidden one; while picture is null it
     * clears them.
     */
    private final Runnable showPicture = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < renderView.getChildCount(); i++) {
                ((ImageView) renderView.getChildAt(i)).setImageBitmap(picture);
            }
        }
    };

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The render view must exist before setVRMode, which reaches into its second child.
        setRender(0);
    }

    public void setVideoCommunicator(VideoCommunicator videoCommunicator) {
        this.videoCommunicator = videoCommunicator;
    }

    /**
     * There is one kind of render view here (a picture per eye, the second one shown in VR mode only),
     * so every value gives a fresh one of it.
     */
    public void setRender(int render) {
        // The render argument is not used.
        if (renderView != null) removeView(renderView);
        renderView = new LinearLayout(getContext());
        for (int i = 0; i < 2; i++) {
            // Zero width with weight 1 makes the two views share the width; when the second is
            // GONE, the first takes all of it.
            renderView.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVRMode(vrMode);
        // Puts the current picture onto the new views immediately.
        showPicture.run();
    }

    public void start() {
        // Only one loop at a time: a second start while playTask is set does nothing.
        if (videoCommunicator == null || playTask != null) return;
        final VideoCommunicator communicator = videoCommunicator;
        final FramePlayer player = new FramePlayer();
        playTask = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                int ret = communicator.connect();
                if (ret < 0) {
                    postError(player, ret);
                    return;
                }
                // One buffer of maxFrameSize is reused for every read; render gets its backing
                // array plus the byte count.
                ByteBuffer frame = ByteBuffer.allocate(communicator.maxFrameSize());
                while (!emitter.isDisposed()) {
                    int size = communicator.read(frame, frame.capacity());
                    if (size > 0) {
                        Bitmap next = player.render(frame.array(), size);
                        picture = next;
                        EncodeBitmapAndMux2Mp4 recorder = encoder;
                        if (recorder != null) recorder.addFrame(next);
                        mainHandler.post(showPicture);
                        // The isDisposed check keeps onPrepared from being posted after
                        // stopPlayback; playing makes it fire once per run.
                        if (!playing && !emitter.isDisposed()) {
                            playing = true;
                            postPrepared(player);
                        }
                    } else if (size == -1 && playing) {
                        // The stream ended or the link dropped.
                        playing = false;
                        postError(player, size);
                        return;
                    } else {
                        // -11 (no frame ready yet) or another miss: try again shortly.
                        try {
                            // Polls every 5 ms while no frame is ready.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public void stopPlayback() {
        if (playTask == null) return;
        // Disposing marks the emitter, and the loop exits at its next check.
        playTask.dispose();
        playTask = null;
        playing = false;
        videoCommunicator.disconnect();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    private void postPrepared(final IMediaPlayer player) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onPreparedListener != null) onPreparedListener.onPrepared(player);
            }
        });
    }

    private void postError(final IMediaPlayer player, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onErrorListener != null) onErrorListener.onError(player, code, 0);
            }
        });
    }

    /**
     * Saves the current picture, scaled to width x height, as a JPEG at path; nothing without a
     * picture.
     */
    public void capture(String path, int width, int height) {
        // Read the volatile field once so the null check and the scaling use the same Bitmap.
        Bitmap current = picture;
        if (current == null) return;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // JPEG quality 90.
            Bitmap.createScaledBitmap(current, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "capture failed: " + path, e);
        }
    }

    /**
     * Records the pictures from now on as an MP4 at path until stopRecord().
     */
    public void startRecord(int width, int height, int bitRate, String path, EncodeBitmapAndMux2Mp4.EncodeStatusCallback callback) {
        // Finishes any earlier recording first, so only one encoder is fed at a time.
        stopRecord();
        // Uses the communicator's maxFPS as the frame rate, or 30 when none is set.
        int frameRate = videoCommunicator != null ? videoCommunicator.maxFPS() : 30;
        encoder = new EncodeBitmapAndMux2Mp4(width, height, bitRate, frameRate, path, callback);
    }

    public void stopRecord() {
        EncodeBitmapAndMux2Mp4 recorder = encoder;
        // Cleared before finish so the loop stops feeding this encoder. A frame already caught in
        // the gap is rejected by the shut-down executor and dropped inside addFrame.
        encoder = null;
        if (recorder != null) recorder.finish();
    }

    /**
     * VR mode shows the picture twice, side by side.
     */
    public void setVRMode(boolean vrMode) {
        this.vrMode = vrMode;
        // Child 1 is the second ImageView.
        renderView.getChildAt(1).setVisibility(vrMode ? View.VISIBLE : View.GONE);
    }
}
