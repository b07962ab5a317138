package com.velnorel.acousticcommunicator;

/**
 *
 * IT_PHONE Phone 标识
 * 此结构主要保存 imei 和手机型号
 */

public class PhoneInfo {
    /**
     * Filled by DataDecoder.decodePhone; the header count caps imei.
     */
    public String imei;
    public String phoneName;
}
