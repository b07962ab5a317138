package com.velnorel.acousticcommunicator;

/**
 *
 * IT_SSIDWiFi SSID WiFi 标识
 * 此结构主要保存 ssid 和 password
 */

public class SSIDWiFiInfo {
    /**
     * Filled by DataDecoder.decodeSSIDWiFi; the header count caps ssid.
     */
    public String ssid;
    public String pwd;
}
