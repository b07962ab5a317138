package com.velnorel.gxipc.devices_activity.recycleview;

/**
 * A saved device. connectionType: 0 remote, 1 found on the same network, 2 on the device's Wi-Fi.
 */
public class DevicesBean {
    private String uid;
    private String password;
    private int connectionType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }
}
