/*
 * Replacement for the native libresample2 resampler (not served by any registry).
 * Shell: issue 7 makes it resample.
 */
package com.asha.libresample2;

import java.nio.ByteBuffer;

public class Resample {
    public void create(int inRate, int outRate, int bufferSize, int channels) {
    }

    public double getFactor() {
        return 1;
    }

    public int resampleEx(ByteBuffer in, ByteBuffer out, int inBytes) {
        return 0;
    }

    public void destroy() {
    }
}
