package com.velnorel.deviceshub.interfaces;

/**
 * Returned when nothing was started, so there is nothing to call off.
 */
public class NothingCancel implements Cancelable {
    @Override
    public void cancel() {
    }
}
