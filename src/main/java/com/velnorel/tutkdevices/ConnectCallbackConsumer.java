/*
 * Turns a connect result into ConnectResultCallback calls and is usable as an RxJava Consumer. A
 * negative code goes to onConnectFail; zero or above goes to onConnectSuccess, both with the
 * message. A null callback makes accept do nothing.
 */
package com.velnorel.tutkdevices;

import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

import io.reactivex.functions.Consumer;

/**
 * Hands a connect result to a ConnectResultCallback: a negative code is a failure.
 */
public class ConnectCallbackConsumer implements Consumer<ConnectCallbackConsumer.ConnectResultBean> {
    private final ConnectResultCallback connectResultCallback;

    public ConnectCallbackConsumer(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    @Override
    public void accept(ConnectResultBean connectResultBean) throws Exception {
        if (connectResultCallback == null) return;
        // 0 counts as success.
        if (connectResultBean.code < 0) {
            connectResultCallback.onConnectFail(connectResultBean.code, connectResultBean.message);
        } else {
            connectResultCallback.onConnectSuccess(connectResultBean.code, connectResultBean.message);
        }
    }

    public static class ConnectResultBean {
        final int code;
        final String message;

        public ConnectResultBean(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
