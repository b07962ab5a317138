package com.velnorel.gxipc.player_speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {

    @Test
    public void aLawKnownCodesAndRoundTrip() {
        // 0 -> 0xD5 -> 8; the loudest samples saturate to 0xAA / 0x2A.
        byte[] pcm = {0, 0, (byte) 0xff, 0x7f, 0, (byte) 0x80};
        byte[] law = new byte[3];
        G711.encode(pcm, 0, 6, law);
        assertEquals(0xD5, law[0] & 0xff);
        assertEquals(0xAA, law[1] & 0xff);
        assertEquals(0x2A, law[2] & 0xff);
        byte[] back = new byte[2];
        G711.decode(law, 0, 1, back);
        assertEquals(8, back[0] | back[1] << 8);
        // Every 16-bit value comes back within half an A-law step (1/32 of the value, 8 near 0).
        for (int s = -32768; s < 32768; s += 7) {
            pcm = new byte[]{9, (byte) s, (byte) (s >> 8)};
            G711.encode(pcm, 1, 2, law);
            G711.decode(law, 0, 1, back);
            int decoded = (short) ((back[0] & 0xff) | back[1] << 8);
            assertTrue(s + " -> " + decoded, Math.abs(decoded - s) <= Math.max(8, Math.abs(s) / 32 + 1));
        }
    }
}
