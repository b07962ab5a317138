package com.velnorel.acousticcommunicator;

/**
 *
 * IT_WiFi WiFi 标识
 * 此结构主要保存 mac 和密码
 */


public class WiFiInfo {
   /**
    * Raw decoded bytes, not text; length equals the header count.
    */
   public byte[] mac;
   public String pwd;
}
