/*
 * Turns each connectivity broadcast into a NetworkChangedEvent posted on the application bus,
 * telling subscribers whether any connection is present.
 */
package com.tellatro.under30.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.utils.NetworkUtil;

public class NetworkChangedReceiver extends BroadcastReceiver {
    public class NetworkChangedEvent {
        public boolean hasNetwork;

        public NetworkChangedEvent(boolean hasNetwork) {
            this.hasNetwork = hasNetwork;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int condition = NetworkUtil.getConnectivityStatus(context);
        //check if no connection
        if (condition == NetworkUtil.TYPE_NOT_CONNECTED) {
            ForbesApplication.getBus().post(new NetworkChangedEvent(false));
        } else {
            ForbesApplication.getBus().post(new NetworkChangedEvent(true));
        }
    }
}
