package com.velnorel.tutkdevices;

import com.velnorel.deviceshub.interfaces.Cancelable;

import io.reactivex.disposables.Disposable;

/**
 * A Cancelable that disposes the request's Disposable; a null Disposable cancels nothing.
 */
public class Disposable2Cancelable implements Cancelable {
    private final Disposable disposable;

    public Disposable2Cancelable(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void cancel() {
        if (disposable != null) disposable.dispose();
    }
}
