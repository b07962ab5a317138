package com.velnorel.acousticcommunicator;

public class Util {
    /**
     * The 64 characters of the char64 blocks, indexed by their 6-bit value.
     */
    public static final String CHAR64 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";

    /**
     * '0'-'9', 'a'-'f' and 'A'-'F' give 0..15; any other character gives -1.
     */
    public static int hexChar2Int(byte c) {
        return Character.digit((char) c, 16);
    }

    public static byte int2Char64(byte i) {
        return (byte) CHAR64.charAt(i);
    }
}
