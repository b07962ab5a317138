/*
 * Receives the start and end of a recognition, with frequency and result.
 */
package com.velnorel.acousticcommunicator.decoder;

/**
 *
 * 解码后的回调接口
 */

public interface VoiceRecognizerListener {

    void onRecognizeStart(float freq);

    void onRecognizeEnd(float freq, int sameCount, String result);
}
