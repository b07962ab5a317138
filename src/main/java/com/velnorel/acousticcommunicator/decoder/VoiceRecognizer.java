/*
 * Java side of a native audio recognizer. The static block initializes LoadLibrary, so the native
 * library is loaded before any native method runs. The constructors hand the sample rate to native
 * init, and start sizes the recording buffer from it. onRecognizeStart and onRecognizeEnd forward
 * events to the listener set with setListener, and drop them while none is set.
 */
package com.velnorel.acousticcommunicator.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.velnorel.acousticcommunicator.LoadLibrary;

public class VoiceRecognizer {

    private int sampleRate = 44100;
    private VoiceRecognizerListener listener;
    public static final int Status_Success = 0; //成功解码
    public static final int Status_ECCError = -2; //无法进行ECC纠错
    public static final int Status_NotEnoughSignal = 100; //没有信号
    public static final int Status_NotHeaderOrTail = 101; //不是头不是尾
    public static final int Status_RecogCountZero = 105;

    static {
        // loads the native library
        new LoadLibrary();
    }

    public VoiceRecognizer(){
        init(44100);
    }

    public VoiceRecognizer(int rate){
        sampleRate = rate;
        init(rate);
    }

    public void setListener(VoiceRecognizerListener voiceRecognizerListener){
        listener = voiceRecognizerListener;
    }

    public void start(){
        // Minimum buffer size for mono 16-bit PCM at sampleRate. For unsupported settings
        // AudioRecord returns a negative error code instead, and that value is passed on
        // unchanged.
        int buffSize =  AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        start(buffSize);
    }

    public native void setFreqs(int[] freqs);
    private native void init(int sr);
    private native void start(int bs);
    public native void pause(int ms);
    public native boolean isStopped();
    public native void stop();

    public void onRecognizeStart(float freq){
        if(listener!=null)
            listener.onRecognizeStart(freq);
    }
    public void onRecognizeEnd(float freq, int count, String s){
        if(listener!=null)
            listener.onRecognizeEnd(freq, count, s);
    }
}
