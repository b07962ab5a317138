package com.velnorel.gxipc.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.appcompat.app.AlertDialog;

import com.velnorel.gxipc.R;

/**
 * The counterpart of NetworkChangeListener's cleanBindNetwork: on the device's Wi-Fi, which has no
 * internet, the system may route traffic over mobile data, so the process is bound to the Wi-Fi
 * network to reach the device.
 */
public class NetworkUtils {

    /**
     * Binds the process to the Wi-Fi network; shows a dialog when there is none to bind or the
     * binding fails.
     */
    public static void checkIfNeedShowDialog(Activity activity) {
        // Process network binding does not exist below API 21.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue;
            }
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (network.equals(connectivityManager.getBoundNetworkForProcess())
                        || connectivityManager.bindProcessToNetwork(network)) {
                    return;
                }
            } else if (ConnectivityManager.setProcessDefaultNetwork(network)) {
                return;
            }
            break;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.devices_wifi_bind_failed))
                .setPositiveButton(activity.getString(R.string.ok), null)
                .show();
    }
}
