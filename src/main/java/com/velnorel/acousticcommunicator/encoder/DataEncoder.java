package com.velnorel.acousticcommunicator.encoder;

import com.velnorel.acousticcommunicator.Util;
import com.velnorel.acousticcommunicator.decoder.DataDecoder;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 编码: the hex-character text that DataDecoder reads back.
 */
public class DataEncoder {

    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Info type and SSID byte count (1..32, the count's five bits hold no more), then one block
     * each for the SSID and the password. Text goes as GBK bytes.
     */
    public static String encodeSSIDWiFi(String ssid, String password) {
        byte[] s = ssid.getBytes(GBK);
        if (s.length > 32) s = Arrays.copyOf(s, 32);
        int n = s.length - 1;
        StringBuilder sb = new StringBuilder();
        sb.append(Character.forDigit(DataDecoder.IT_SSID_WIFI << 1 | n >> 4, 16));
        sb.append(Character.forDigit(n & 15, 16));
        encodeBlock(sb, s);
        encodeBlock(sb, password.getBytes(GBK));
        return sb.toString();
    }

    /**
     * The type character (type << 1), then the bytes: digits as themselves (type 0), else 6-bit
     * CHAR64 values (type 6) when all are in that alphabet, else whole bytes (char256, type 3).
     * Bits go most significant first, the last character padded with zeros.
     */
    private static void encodeBlock(StringBuilder sb, byte[] bs) {
        String text = new String(bs, Charset.forName("ISO-8859-1"));
        boolean char64 = true;
        for (char c : text.toCharArray()) char64 &= Util.CHAR64.indexOf(c) >= 0;
        int type = text.matches("[0-9]*") ? 0 : char64 ? 6 : 3;
        int width = type == 0 ? 4 : type == 6 ? 6 : 8;
        sb.append(Character.forDigit(type << 1, 16));
        int acc = 0, bits = 0;
        for (int i = 0; i < bs.length; i++) {
            acc = acc << width | (type == 3 ? bs[i] & 0xff : Util.CHAR64.indexOf(text.charAt(i)));
            for (bits += width; bits >= 4; bits -= 4)
                sb.append(Character.forDigit(acc >> (bits - 4) & 15, 16));
        }
        if (bits > 0)
            sb.append(Character.forDigit(acc << (4 - bits) & 15, 16));
    }
}
