/*
 * A stand-in for the sound recognizer native library (libvoiceRecognizer), which would outgrow
 * all its callers: it keeps the rate, frequencies and started/stopped state of
 * com.velnorel.acousticcommunicator.decoder.VoiceRecognizer and recognizes nothing.
 */
#include <jni.h>

#define FN(name) Java_com_velnorel_acousticcommunicator_decoder_VoiceRecognizer_##name

static jint sampleRate, bufferSize, pauseMs, freqCount;
static jint freqs[64];
static jboolean stopped = JNI_TRUE;

JNIEXPORT void JNICALL FN(setFreqs)(JNIEnv *env, jobject self, jintArray fs) {
    freqCount = (*env)->GetArrayLength(env, fs);
    if (freqCount > 64) freqCount = 64;
    (*env)->GetIntArrayRegion(env, fs, 0, freqCount, freqs);
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject self, jint sr) {
    sampleRate = sr;
    stopped = JNI_TRUE;
}

/* bs: the AudioRecord buffer size in bytes the recognizer would read with. */
JNIEXPORT void JNICALL FN(start)(JNIEnv *env, jobject self, jint bs) {
    bufferSize = bs;
    stopped = JNI_FALSE;
}

/* A pause holds recognition for ms; the recognizer stays started. */
JNIEXPORT void JNICALL FN(pause)(JNIEnv *env, jobject self, jint ms) {
    pauseMs = ms;
}

JNIEXPORT jboolean JNICALL FN(isStopped)(JNIEnv *env, jobject self) {
    return stopped;
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jobject self) {
    stopped = JNI_TRUE;
}
