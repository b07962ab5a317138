/*
 * Replacement for the Acp runtime-permission library (not served by any registry): the calls the
 * app makes, written from its callers.
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
