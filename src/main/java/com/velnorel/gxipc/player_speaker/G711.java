package com.velnorel.gxipc.player_speaker;

/**
 * G.711 A-law: 16-bit little-endian PCM to one byte a sample and back.
 */
public class G711 {
    public static void encode(byte[] pcm, int off, int len, byte[] out) {
    }

    public static void decode(byte[] g711, int off, int len, byte[] pcm) {
    }
}
