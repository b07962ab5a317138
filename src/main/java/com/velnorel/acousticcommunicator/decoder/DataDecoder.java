/*
 * Turns a received sequence of 4-bit digits into text and into WiFi, SSID and phone records. Each
 * field starts with a header: the top three bits of its first digit pick a coding, and for the
 * mixed codings a 5-bit count of the first part follows. decodeData reads that header through
 * hex2Type and sends the rest of the field to one or two hex2* routines. Those routines share one
 * convention: they write characters into sinfo from pos, return how many they wrote, and leave in
 * endptr[0] how many input digits they used, so callers add endptr to find the next field. The
 * record decoders read a leading count, decode a first field capped by it, then decode the rest as
 * a second field.
 */
package com.velnorel.acousticcommunicator.decoder;

import com.velnorel.acousticcommunicator.PhoneInfo;
import com.velnorel.acousticcommunicator.SSIDWiFiInfo;
import com.velnorel.acousticcommunicator.Util;
import com.velnorel.acousticcommunicator.WiFiInfo;

import java.io.UnsupportedEncodingException;

/**
 * 解码
 */

public class DataDecoder {

    public static final int IT_WIFI = 0;
    public static final int IT_SSID_WIFI = 1;
    public static final int IT_PHONE = 2;
    public static final int IT_STRING = 3;

    /**
     * Returns bits ti up to tj (exclusive), right-aligned, numbered from the most significant bit
     * of data[bitStart]; the span may cross one byte boundary. Example: ti=5 and tj=10 give bits
     * 5..7 of byte 0 shifted left by 2, OR bits 0..1 of byte 1.
     */
    static byte bitsGet(byte[] data, int bitStart, int ti, int tj){
        int i = ti/8, j = tj/8;
        if(i != j)
            return (byte)((bitGet(data[bitStart + i], ti%8, 8)<<(tj%8))|(bitGet(data[bitStart + j], 0, tj%8)));
        else
            return (byte)(bitGet(data[bitStart + i], ti%8, tj%8));
    }

    /**
     * Digit coding copies input bytes unchanged, one character per input digit, so endptr equals
     * the return value. It stops at size, at num when num is non-negative, or when sinfo is full.
     */
    public static int hex2Digit(final byte[] data, final int start, int size, int[] endptr, byte[] sinfo, int pos, int num){
        int n = 0;
        for(int i = 0; i < size; i++){
            if((num < 0 || n < num) && pos + n < sinfo.length){
                sinfo[pos+n] = data[start+i];
                n++;
            }
            else break;
        }

        endptr[0] = n;
        return n;
    }

    /**
     * Packs pairs of 4-bit digits into bytes, high digit first. num is a bit count, and a negative
     * num means take everything. An odd digit count leaves a last byte holding only its high half,
     * which counts as one digit in endptr and one byte in the return value.
     */
    public static int hex2Chars(final byte[] data, final int start, int size, int[] endptr, byte[] sinfo, int pos, int num){
        int n = 0;
        if(num < 0){ // as long as possible
            num = size;
        }
        else{ //calc the maximum number of chars: ceil(x) = (x+shift-1)/shift
            // Example: 10 bits gives (10+3)/4 = 3 digits, so one full byte and one half byte are
            // written, endptr is 3 and 2 is returned.
            num = (num + 4 - 1) / 4;
        }
        if(num > size) num = size;
        int avail = Math.max(0, sinfo.length - pos);
        // Each output byte takes two digits, so the digit count is capped to what the free space
        // in sinfo can hold.
        if(num > avail * 2) num = avail * 2;
        for(int i = 0; i < num/2; i++){
            sinfo[pos+n] = (byte)(Util.hexChar2Int(data[start+i*2])<<4|Util.hexChar2Int(data[start+i*2+1]));
            n++;
        }
        endptr[0] = n*2;

        if(num % 2 > 0){
            endptr[0] += 1;
            sinfo[pos + n] = (byte)((Util.hexChar2Int(data[start + n*2]))<<4);
            n++;
        }
        return n;
    }

    /**
     * Returns bits bitStart up to len (exclusive) of one byte, counted from the most significant
     * bit and right-aligned. Example: 10110100 with bitStart 2 and len 5 is shifted to 10110, then
     * masked to its low 3 bits, giving 110.
     */
    static byte bitGet(byte data, int bitStart, int len) {
        if(len < 8) data >>= (8 - len);
        return (byte)(data & (0xff >> (8 - (len - bitStart))));
    }

    /**
     * Each character is a 5-bit group added to 'a'. The digits are first packed into tmpptr by
     * asking hex2Chars for num*5 bits, then cut into 5-bit groups from the start.
     */
    public static int hex2Lower(final byte[] data, final int start, int size, int[] endptr, byte[] sinfo, int pos, int num){
        int n = 0;
        // size/2+1 bytes hold every packed digit, including a trailing half byte when size is odd.
        // This keeps every byte bitsGet reads in range, since tj never exceeds size*4.
        byte[] tmpptr = new byte[size/2+1];

        //calc bits num
        hex2Chars(data, start, size, endptr, tmpptr, 0, (num > 0) ? num * 5 : num);

        while(num < 0 || n < num){
            int next = n + 1;
            // Stops when a whole 5-bit group no longer fits in the size*4 available bits.
            if(next*5 > size*4) break;
            if(pos + n >= sinfo.length) break;

            sinfo[pos + n] = (byte)(bitsGet(tmpptr, 0, n*5, next*5) + 97); // 'a'
            n++;

            // Digits used are the bits read, rounded up to whole digits: 3 letters use 15 bits, so
            // (15+3)/4 = 4 digits. If no letter is produced, endptr keeps the value hex2Chars
            // left.
            endptr[0] = (n*5+3)/4;
        }

        return n;
    }

    /**
     * Same as hex2Lower, except that each 5-bit group is added to 'A'.
     */
    public static int hex2Upper(final byte[] data, final int start, int size, int[] endptr, byte[] sinfo, int pos, int num){
        int n = 0;
        byte[] tmpptr = new byte[size/2+1];

        //calc bits num
        hex2Chars(data, start, size, endptr, tmpptr, 0, (num > 0) ? num * 5 : num);

        while(num < 0 || n < num){
            int next = n + 1;
            if(next*5 > size*4) break;
            if(pos + n >= sinfo.length) break;

            sinfo[pos + n] = (byte)(bitsGet(tmpptr, 0, n*5, next*5) + 65); // 'A'
            n++;

            endptr[0] = (n*5+3)/4;
        }

        return n;
    }

    /**
     * Same pattern with 6-bit groups, each mapped to a character by Util.int2Char64. For example,
     * 4 characters use 24 bits, exactly 6 digits.
     */
    static int hex2Char64(final byte[] data, final int start, int size, int[] endptr, byte[] sinfo, int pos, int num){
        int n = 0;
        byte[] tmpptr = new byte[size/2+1];

        //calc bits num
        hex2Chars(data, start, size, endptr, tmpptr, 0, (num > 0) ? num * 6 : num);

        while(num < 0 || n < num){
            int next = n + 1;
            if(next*6 > size*4) break;
            if(pos + n >= sinfo.length) break;

            sinfo[pos + n] = Util.int2Char64(bitsGet(tmpptr, 0, n*6, next*6));
            n++;

            endptr[0] = (n*6+3)/4;
        }

        return n;
    }

    /**
     * One character per byte, so a positive character count becomes num*8 bits for hex2Chars. Zero
     * or a negative num is passed through unchanged.
     */
    static int hex2Char256(final byte[] data, final int start, int size, int[] endptr, byte[] sinfo, int pos, int num){
        if(num > 0)
            num = num * 8;
        return hex2Chars(data, start, size, endptr, sinfo, pos, num);
    }

    /**
     * Reads a field header. The top three bits of the first digit give the coding. For codings 1,
     * 2 and 4, when a second digit is present, the first digit's low bit and the second digit form
     * a 5-bit count, which is stored plus one in pSum. Example: digit values 3 and 4 give coding 1
     * and count (1<<4|4)+1 = 21. The digits used, 1 or 2, are both returned and written to endptr.
     * Empty input uses none and leaves pType as it was.
     */
    public static int hex2Type(final byte[] data, final int start, int size, int[] endptr, byte[] pType, int[] pSum){
        int n = 0;
        if(size <= 0){
            endptr[0] = 0;
            return 0;
        }
        pType[0] = (byte)(Util.hexChar2Int(data[start+n]) >> 1);
        endptr[0] = 1;
        n++;

        // For every other coding, pSum keeps whatever the caller stored in it.
        if((pType[0] == 1 || pType[0] == 2 || pType[0] == 4) && size > 1){
            pSum[0] = (byte)((Util.hexChar2Int(data[start+0]) & 0x01) << 4| Util.hexChar2Int(data[start+1]));
            pSum[0]++;
            n++;
            endptr[0] = 2; // 将此参数传出
        }
        return n;
    }

    /**
     * Decodes one field: first the header, then the body in the chosen coding. chars_num caps the
     * characters written, and a negative value means no cap. For the mixed codings, the header
     * count sets the length of the first part, and the second part gets what remains of chars_num.
     * endptr[0] totals the digits of header and body, and the return value is the number of
     * characters written from pos.
     */
    public static int decodeData(final byte[] data, final int start, int size, int[] endptr, byte[] sinfo, int pos, int chars_num){
        int cn = 0;
        int[] endptr1 = new int[1];
        int[] pSum = new int[1];
        pSum[0] = chars_num;
        byte []pType = new byte[1];
        pType[0] = 0;
        endptr[0] = 0;

        // pSum is preset to chars_num, which stays the first part's limit when a mixed coding has
        // no count digit.
        hex2Type(data, start, size, endptr1, pType, pSum);
        endptr[0] += endptr1[0];

        // Mixed codings write the first part at pos and the second right after it at pos + cn.
        // Coding 4 reverses the order, with digits first and 6-bit characters second.
        if(pType[0] == 1){ //multi_alpha:alphaA
            cn += hex2Lower(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos, pSum[0]);
            endptr[0] += endptr1[0];

            cn += hex2Digit(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos + cn, (chars_num<0)?chars_num:chars_num - cn);
            endptr[0] += endptr1[0];
        }
        else if(pType[0] == 2){ //multi_alpha:alphaB
            cn += hex2Char64(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos, pSum[0]);
            endptr[0] += endptr1[0];

            cn += hex2Digit(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos + cn, (chars_num<0)?chars_num:chars_num - cn);
            endptr[0] += endptr1[0];
        }
        else if(pType[0] == 4){ //multi_alpha:alpha128
            cn += hex2Digit(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos, pSum[0]);
            endptr[0] += endptr1[0];

            cn += hex2Char64(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos + cn, (chars_num<0)?chars_num:chars_num - cn);
            endptr[0] += endptr1[0];
        }
        else if(pType[0] == 0){//digit
            cn += hex2Digit(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos, chars_num);
            endptr[0] += endptr1[0];
        }
        else if(pType[0] == 3){//char256
            cn += hex2Char256(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos, chars_num);
            endptr[0] += endptr1[0];
        }
        else if(pType[0] == 5){//lower
            cn += hex2Lower(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos, chars_num);
            endptr[0] += endptr1[0];
        }
        else if(pType[0] == 6){//char64
            cn += hex2Char64(data, start+endptr[0], size - endptr[0], endptr1, sinfo, pos, chars_num);
            endptr[0] += endptr1[0];
        }
        else if(pType[0] == 7){//upper
            cn += hex2Upper(data, start + endptr[0], size - endptr[0], endptr1, sinfo, pos, chars_num);
            endptr[0] += endptr1[0];
        }

        return cn;
    }

    /**
     * Reads from data[0] the same three bits that hex2Type treats as the coding. decodeString
     * skips this digit, and the record decoders use only its low bit.
     */
    public static int decodeInfoType(byte[]data){
        return Util.hexChar2Int(data[0])>>1;
    }

    //-------------string---------------------------
    static String bytes2String(byte[] bs, int offset, int length){
        // Decodes with GBK. If that charset is unsupported, the exception is ignored and the
        // platform default charset is used.
        String ret = null;
        try {
            ret = new String(bs, offset, length, "GBK");
        } catch (UnsupportedEncodingException e) {

        }
        if(ret == null) ret = new String(bs, offset, length);
        return ret;
    }

    /**
     * Skips the first digit and decodes the rest as one field with no character cap. buff has one
     * byte per input digit, which no coding exceeds, since each character takes at least one
     * digit.
     */
    public static String decodeString(int tag, byte[] data){
        byte[] buff = new byte[data.length];
        int[] endptr = new int[1];
        int cnum = decodeData(data, 1, data.length-1, endptr, buff, 0, -1);
        return bytes2String(buff, 0, cnum);
    }

    /**
     * The low bit of digit 0 and all of digit 1 give a 5-bit count, plus one, that sizes mac and
     * caps the first field; with fewer than two digits the count is 1. Example: digit values 1 and
     * 7 give 23, so mac gets 24 bytes. The first field, with its own header, starts at digit 2.
     * The password is the uncapped remainder, decoded into an 80-byte buffer.
     */
    public static WiFiInfo decodeWiFi(int tag, byte[] data){
        WiFiInfo info = new WiFiInfo();
        int[] inptr = new int[1];
        inptr[0] = 0;
        int cn = data.length < 2 ? 0 : ((Util.hexChar2Int(data[0])&0x01)<<4)|Util.hexChar2Int(data[1]);
        cn += 1;
        inptr[0] = 2;

        int[] endptr = new int[1];
        endptr[0] = 0;
        info.mac = new byte[cn];
        byte buff[] = new byte[80];

        decodeData(data, inptr[0], data.length-inptr[0], endptr, info.mac, 0, cn);

        // endptr holds the digits the mac field used, so this moves inptr to the start of the
        // password field.
        inptr[0] += endptr[0];

        cn = decodeData(data, inptr[0], data.length-inptr[0], endptr, buff, 0, -1);
        info.pwd = bytes2String(buff, 0, cn);
        return info;
    }

    /**
     * Same layout as decodeWiFi: the leading count caps the SSID field, which is decoded into an
     * 80-byte buffer, and the rest is the password. cn is reused to hold the characters actually
     * decoded.
     */
    public static SSIDWiFiInfo decodeSSIDWiFi(int tag, byte[] data){
        int cn = data.length < 2 ? 0 : ((Util.hexChar2Int(data[0])&0x01)<<4)|Util.hexChar2Int(data[1]);
        cn += 1;
        int[] inptr = new int[1];
        inptr[0] = 2;
        byte ssid[] = new byte[80];
        byte pwd[] = new byte[80];
        int[] endptr = new int[1];
        endptr[0] = 0;
        cn = decodeData(data, inptr[0], data.length-inptr[0], endptr, ssid, 0, cn);
        SSIDWiFiInfo info = new SSIDWiFiInfo();
        info.ssid = bytes2String(ssid, 0, cn);
        inptr[0] += endptr[0];
        cn = decodeData(data, inptr[0], data.length-inptr[0], endptr, pwd, 0, -1);
        info.pwd = bytes2String(pwd, 0, cn);
        return info;
    }

    /**
     * Same layout again, with the IMEI as the counted first field and the phone name as the
     * uncapped rest.
     */
    public static PhoneInfo decodePhone(int tag, byte[] data){

        int cn = data.length < 2 ? 0 : ((Util.hexChar2Int(data[0])&0x01)<<4)|Util.hexChar2Int(data[1]);
        cn += 1;
        int[] inptr = new int[1];
        inptr[0] = 2;
        byte imei[] = new byte[80];
        byte pn[] = new byte[80];
        int[] endptr = new int[1];
        endptr[0] = 0;
        cn = decodeData(data, inptr[0], data.length-inptr[0], endptr, imei, 0, cn);
        PhoneInfo info = new PhoneInfo();
        info.imei = bytes2String(imei, 0, cn);
        inptr[0] += endptr[0];
        cn = decodeData(data, inptr[0], data.length-inptr[0], endptr, pn, 0, -1);
        info.phoneName = bytes2String(pn, 0, cn);

        return info;
    }

}
