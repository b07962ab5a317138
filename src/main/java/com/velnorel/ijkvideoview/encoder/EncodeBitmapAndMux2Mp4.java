package com.velnorel.ijkvideoview.encoder;

/**
 * Encodes frames to H.264 and muxes them into an MP4 file.
 */
public class EncodeBitmapAndMux2Mp4 {

    public interface EncodeStatusCallback {
        void onEncodingProcessNotFinishErro();

        void onEncoderErro(String erroInfo);

        void onFinish();
    }
}
