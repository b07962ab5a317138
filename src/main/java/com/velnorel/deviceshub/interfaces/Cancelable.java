package com.velnorel.deviceshub.interfaces;

/**
 * A request that can be called off before it finishes.
 */
public interface Cancelable {
    void cancel();
}
