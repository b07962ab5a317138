/*
 * Loads the native voiceRecognizer library once, when this class is first initialized.
 */
package com.velnorel.acousticcommunicator;

//这是为了静态加载本地库。

public class LoadLibrary {
    static{
        System.loadLibrary("voiceRecognizer");
    }
}
