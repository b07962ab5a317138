/*
 * Replacement for the MVC helper library (not served by any registry): the calls the app makes,
 * written from its callers.
 */
package com.shizhefei.mvc;

/**
 * A data source answers a request through this, from any thread.
 */
public interface ResponseSender<DATA> {
    void sendData(DATA data);

    void sendError(Exception exception);
}
