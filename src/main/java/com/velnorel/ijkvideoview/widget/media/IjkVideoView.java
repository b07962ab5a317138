package com.velnorel.ijkvideoview.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;

import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

/**
 * Plays the frames a VideoCommunicator delivers.
 */
public class IjkVideoView extends FrameLayout {

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoCommunicator(VideoCommunicator videoCommunicator) {
    }

    public void setRender(int render) {
    }

    public void start() {
    }

    public void stopPlayback() {
    }

    public boolean isPlaying() {
        return false;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
    }

    public void capture(String path, int width, int height) {
    }

    public void startRecord(int width, int height, int bitRate, String path, EncodeBitmapAndMux2Mp4.EncodeStatusCallback callback) {
    }

    public void stopRecord() {
    }

    public void setVRMode(boolean vrMode) {
    }
}
