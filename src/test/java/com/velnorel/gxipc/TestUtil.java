package com.velnorel.gxipc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnorel.deviceshub.DevicesHub;
import com.velnorel.deviceshub.base.Devices;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: waiting on the app's background work, and opening a device the way
 * ConnectDevicesActivity does.
 */
public class TestUtil {

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Opens the device and makes it the application's current one.
     */
    public static Devices openDevice(String uid, String password) {
        Devices devices = DevicesHub.open("tutk://uid=" + uid + "&password=" + password);
        ((MyApplication) RuntimeEnvironment.getApplication()).setCurrentConnectDevices(devices);
        return devices;
    }
}
