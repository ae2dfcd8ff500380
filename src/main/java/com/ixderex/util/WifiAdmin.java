package com.ixderex.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/** The phone's address on its Wi-Fi network. */
public class WifiAdmin {
    private final WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** "0.0.0.0" while not on Wi-Fi. */
    public String getIpAddress() {
        return ipIntToString(mWifiManager.getConnectionInfo().getIpAddress());
    }

    /** WifiInfo keeps the first byte of the address lowest: 0x0100007F is 127.0.0.1. */
    public String ipIntToString(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
