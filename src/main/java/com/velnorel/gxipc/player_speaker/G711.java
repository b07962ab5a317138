package com.velnorel.gxipc.player_speaker;

/**
 * G.711 A-law (ITU-T G.711): 16-bit little-endian PCM to one byte a sample and back.
 */
public class G711 {
    /**
     * Encodes len bytes of PCM from pcm[off] into len / 2 A-law bytes from out[0].
     */
    public static void encode(byte[] pcm, int off, int len, byte[] out) {
        for (int i = 0; i < len / 2; i++) {
            out[i] = linearToALaw((short) ((pcm[off + 2 * i] & 0xff) | (pcm[off + 2 * i + 1] << 8)));
        }
    }

    /**
     * Decodes len A-law bytes from g711[off] into 2 * len bytes of PCM from pcm[0].
     */
    public static void decode(byte[] g711, int off, int len, byte[] pcm) {
        for (int i = 0; i < len; i++) {
            int sample = aLawToLinear(g711[off + i]);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * The 13-bit magnitude is split into a 3-bit segment (its highest set bit) and the 4 bits below
     * it; the sign bit is set for positive samples and the even bits are inverted (XOR 0x55).
     */
    private static byte linearToALaw(short sample) {
        int value = sample >> 3;
        int mask = 0xD5;
        if (value < 0) {
            mask = 0x55;
            value = -value - 1;
        }
        int segment = 0;
        while (segment < 7 && value >= (0x20 << segment)) {
            segment++;
        }
        int mantissa = (segment < 2 ? value >> 1 : value >> segment) & 0x0F;
        return (byte) (((segment << 4) | mantissa) ^ mask);
    }

    /**
     * The inverse: the middle of the quantisation step, back on the 16-bit scale.
     */
    private static int aLawToLinear(byte code) {
        int a = (code ^ 0x55) & 0xff;
        int segment = (a & 0x70) >> 4;
        int value = ((a & 0x0F) << 4) + 8;
        if (segment > 0) {
            value = (value + 0x100) << (segment - 1);
        }
        return (a & 0x80) != 0 ? value : -value;
    }
}
