/*
 * Replacement for the MVC helper library (not served by any registry): the calls the app makes,
 * written from its callers.
 */
package com.shizhefei.mvc;

public interface RequestHandle {
    void cancle();

    boolean isRunning();
}
