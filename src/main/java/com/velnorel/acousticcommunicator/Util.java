package com.velnorel.acousticcommunicator;

public class Util {
    public static int hexChar2Int(byte c) {
        return 0;
    }

    public static byte int2Char64(byte i) {
        return 0;
    }
}
