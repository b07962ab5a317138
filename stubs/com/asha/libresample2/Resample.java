/*
 * Replacement for the native libresample2 resampler (not served by any registry): changes the
 * sample rate of 16-bit little-endian mono PCM by linear interpolation, in Java.
 */
package com.asha.libresample2;

import java.nio.ByteBuffer;

public class Resample {
    /** Input samples per output sample. */
    private double step = 1;
    /** Where the next output sample falls, in input samples from the start of the next block. */
    private double position;
    /** The last input sample of the previous block, at position -1 of the next one. */
    private int last;

    public void create(int inRate, int outRate, int bufferSize, int channels) {
        step = (double) inRate / outRate;
        position = 0;
        last = 0;
    }

    public double getFactor() {
        return 1 / step;
    }

    /**
     * Reads inBytes of PCM from in (from its position) and writes the resampled PCM into out from
     * index 0, leaving both positions as they were. Returns the bytes written. The phase carries
     * over from one call to the next, so consecutive blocks resample as one stream.
     */
    public int resampleEx(ByteBuffer in, ByteBuffer out, int inBytes) {
        int start = in.position(), count = inBytes / 2, written = 0;
        if (count == 0) {
            return 0;
        }
        for (; position < count - 1; position += step) {
            int index = (int) Math.floor(position);
            int a = index < 0 ? last : sample(in, start, index), b = sample(in, start, index + 1);
            int value = (int) Math.round(a + (b - a) * (position - index));
            out.put(written++, (byte) value);
            out.put(written++, (byte) (value >> 8));
        }
        position -= count;
        last = sample(in, start, count - 1);
        return written;
    }

    private static int sample(ByteBuffer in, int start, int index) {
        return (short) ((in.get(start + 2 * index) & 0xff) | (in.get(start + 2 * index + 1) << 8));
    }

    public void destroy() {
        position = 0;
        last = 0;
    }
}
