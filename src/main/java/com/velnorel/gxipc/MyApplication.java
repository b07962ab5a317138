/*
 * Application object that registers a connectivity broadcast receiver at startup and keeps it,
 * along with the currently connected device, so activities can reach both through
 * getApplication().
 */
package com.velnorel.gxipc;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.gxipc.broadcast_receiver.NetworkChangeListener;

public class MyApplication extends Application {

    //网络连接类型和状态检测
    private NetworkChangeListener networkChangeListener;

    //当前连接的设备
    private Devices currentConnectDevices;

    @Override
    public void onCreate() {
        super.onCreate();
        //注册网络检测广播
        IntentFilter intentFilter = new IntentFilter();
        // CONNECTIVITY_ACTION sends a broadcast on each network change, and the receiver
        // recomputes its Wi-Fi and availability flags every time.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeListener = new NetworkChangeListener();
        registerReceiver(networkChangeListener, intentFilter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public NetworkChangeListener getNetworkChangeListener() {
        // DevicesActivity reads isConnectedToDevicesWIFI through this getter.
        return networkChangeListener;
    }

    public Devices getCurrentConnectDevices() {
        return currentConnectDevices;
    }

    public void setCurrentConnectDevices(Devices currentConnectDevices) {
        this.currentConnectDevices = currentConnectDevices;
    }

    public void setNetworkChangeListener(NetworkChangeListener networkChangeListener) {
        this.networkChangeListener = networkChangeListener;
    }
}
