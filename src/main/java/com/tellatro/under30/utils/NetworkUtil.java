/*
 * One static check of the active network through ConnectivityManager; the class holds no state.
 */
package com.tellatro.under30.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Negative, unlike TYPE_MOBILE and TYPE_WIFI, so it can't be mistaken for a network type.
     */
    public static final int TYPE_NOT_CONNECTED = -1;

    /**
     * The ConnectivityManager type of the active network (TYPE_WIFI, TYPE_MOBILE, ...), or
     * TYPE_NOT_CONNECTED when there is none or it isn't connected.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and the null check runs
        // before isConnected is called.
        if (info == null || !info.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        return info.getType();
    }
}
