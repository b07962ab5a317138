/*
 * Checks that Resample converts 16-bit mono from 44100 Hz to 8000 Hz. One second of a 1 kHz sine,
 * fed in blocks, must give about 8000 output samples, each within 200 of the ideal 8000 Hz sine.
 */
package com.asha.libresample2;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class ResampleTest {

    @Test
    public void resamples44100To8000KeepingLengthAndFrequency() {
        Resample resample = new Resample();
        resample.create(44100, 8000, 2048, 1);
        assertEquals(8000 / 44100.0, resample.getFactor(), 1e-9);
        // One second of a 1 kHz sine in blocks of 1000 samples, as MusicDecoder feeds it.
        ByteBuffer in = ByteBuffer.allocate(2000).order(ByteOrder.LITTLE_ENDIAN);
        // 600 bytes hold 300 samples, room for about 1000 × 8000 / 44100 ≈ 181 per block.
        ByteBuffer out = ByteBuffer.allocate(600).order(ByteOrder.LITTLE_ENDIAN);
        int n = 0, k = 0;
        for (int block = 0; block < 44100; block += 1000) {
            // 44100 is 44 full blocks plus a last block of 100 samples.
            int count = Math.min(1000, 44100 - block);
            for (int i = 0; i < count; i++) {
                in.putShort(i * 2, (short) (10000 * Math.sin(2 * Math.PI * 1000 * (block + i) / 44100)));
            }
            int written = resample.resampleEx(in, out, count * 2);
            for (int i = 0; i < written; i += 2, k++) {
                // k runs across blocks, so this also checks continuity at block edges; 200 is 2%
                // of the amplitude.
                assertEquals(10000 * Math.sin(2 * Math.PI * 1000 * k / 8000), out.getShort(i), 200);
            }
            n += written / 2;
        }
        assertEquals(8000, n, 1);
        resample.destroy();
    }
}
