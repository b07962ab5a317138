/*
 * Keeps two flags up to date from connectivity broadcasts: whether the phone's Wi-Fi address
 * starts with 192.168.10., which counts as the device's own Wi-Fi, and whether any network is
 * available. Each broadcast first notifies the optional callback and then recomputes the flags.
 * Leaving that address range also clears any process-wide network binding. The flags are plain
 * fields that callers read later through the getters.
 */
package com.velnorel.gxipc.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class NetworkChangeListener extends BroadcastReceiver {
    private boolean isNetWorkAvailable = false;
    private boolean isConnectedToDevicesWIFI = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The callback runs before the flags below are recomputed, so calling the getters inside
        // onChange returns the values from the previous broadcast.
        if(onNetworkChangeCallback != null){
            onNetworkChangeCallback.onChange();
        }

        //检测是不是连接到了设备的WIFI
        {
            String ip = getLocalIpAddress(context);
            if(!TextUtils.isEmpty(ip) && !ip.equals("02:00:00:00:00:00") && ip.startsWith("192.168.10.")){
                isNetWorkAvailable = true;
                isConnectedToDevicesWIFI = true;
                // On the device Wi-Fi the network counts as available without asking
                // ConnectivityManager.
                return;
            }else {
                cleanBindNetwork(context);
                isConnectedToDevicesWIFI = false;
            }
        }


        //检测网络连接状态
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isAvailable()){
            isNetWorkAvailable = true;
        }else{
            isNetWorkAvailable = false;
        }
    }

    /**
     * Passing null removes any binding of the process to one network. API 23 and later use
     * bindProcessToNetwork, API 21 and 22 use the older static call, and below 21 there is nothing
     * to clear.
     */
    private void cleanBindNetwork(Context context){
        if (android.os.Build.VERSION.SDK_INT < 21) {
            return;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (android.os.Build.VERSION.SDK_INT >= 23){
                connectivityManager.bindProcessToNetwork(null);
            }else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return int2ip(ipAddress);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * WifiInfo keeps the first octet in the lowest byte, so 0x0A0AA8C0 becomes 192.168.10.10.
     * Masking with 0xFF keeps the sign bit of a negative int out of the last octet.
     */
    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    public boolean isNetWorkAvailable(){
        return isNetWorkAvailable;
    }

    public boolean isConnectedToDevicesWIFI(){
        return isConnectedToDevicesWIFI;
    }


    public interface OnNetworkChangeCallback{
        void onChange();
    }

    private OnNetworkChangeCallback onNetworkChangeCallback;

    public void setOnNetworkChangeCallback(OnNetworkChangeCallback callback){
        this.onNetworkChangeCallback = callback;
    }
}
