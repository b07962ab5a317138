/*
 * Round-trip tests: text from DataEncoder.encodeSSIDWiFi must decode back through DataDecoder. The
 * first test covers four SSID/password pairs (ASCII, 32 characters, Chinese text and an accented
 * letter) and checks the type is read as IT_SSID_WIFI. The second reuses one encoded text and
 * swaps its type character, so the same blocks read as a phone record, a Wi-Fi record or a string
 * record.
 */
package com.velnorel.acousticcommunicator.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velnorel.acousticcommunicator.PhoneInfo;
import com.velnorel.acousticcommunicator.SSIDWiFiInfo;
import com.velnorel.acousticcommunicator.WiFiInfo;
import com.velnorel.acousticcommunicator.encoder.DataEncoder;

import org.junit.Test;

public class DataDecoderTest {

    @Test
    public void decodesWhatDataEncoderEncodes() {
        // char64 / digits, digits (32) / char256, GBK 32 bytes / 64 bytes, char256 / char64 (32)
        String[][] cases = {{"Home_WiFi-5G", "12345678"},
                {"12345678901234567890123456789012", "pass word, with spaces & 32 chrs"},
                {"我的无线网络我的无线网络我的无线", "密码密码密码密码密码密码密码密码密码密码密码密码密码密码密码密码"},
                {"Café 1", "abcdefghABCDEFGH0123456789_-abcd"}};
        for (String[] c : cases) {
            byte[] text = DataEncoder.encodeSSIDWiFi(c[0], c[1]).getBytes();
            assertEquals(DataDecoder.IT_SSID_WIFI, DataDecoder.decodeInfoType(text));
            SSIDWiFiInfo info = DataDecoder.decodeSSIDWiFi(0, text);
            assertEquals(c[0], info.ssid);
            assertEquals(c[1], info.pwd);
        }
    }

    @Test
    public void otherRecordsReadTheSameBlocks() {
        // Info type and count, then two blocks; the count (15) keeps the first character's low bit 0
        String t = DataEncoder.encodeSSIDWiFi("864209031234567", "手机 Phone_1");
        // With "4" as the type character, the two blocks read back as IMEI and phone name.
        PhoneInfo phone = DataDecoder.decodePhone(0, ("4" + t.substring(1)).getBytes());
        assertEquals("864209031234567", phone.imei);
        assertEquals("手机 Phone_1", phone.phoneName);
        // With "0" as the type character, it reads as IT_WIFI; the first block's bytes come back
        // as mac.
        byte[] wifi = ("0" + t.substring(1)).getBytes();
        assertEquals(DataDecoder.IT_WIFI, DataDecoder.decodeInfoType(wifi));
        WiFiInfo info = DataDecoder.decodeWiFi(0, wifi);
        assertArrayEquals("864209031234567".getBytes(), info.mac);
        assertEquals("手机 Phone_1", info.pwd);
        // A string record: its type character, then one block (the digits took 1 + 15 characters)
        assertEquals("手机 Phone_1", DataDecoder.decodeString(0, ("6" + t.substring(18)).getBytes()));
    }
}
