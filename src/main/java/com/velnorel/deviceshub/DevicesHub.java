package com.velnorel.deviceshub;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.tutkdevices.TUTKDevices;

/**
 * Opens a device by its URL, for example "tutk://uid=XXXX&password=1234".
 */
public class DevicesHub {

    /**
     * Returns null when no device type handles the URL.
     */
    public static Devices open(String url) {
        return TUTKDevices.open(url);
    }
}
