package com.velnorel.acousticcommunicator.encoder;

public class DataEncoder {
    public static String encodeSSIDWiFi(String ssid, String password) {
        return "";
    }
}
