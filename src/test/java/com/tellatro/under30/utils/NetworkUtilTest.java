/*
 * Checks that `NetworkUtil.getConnectivityStatus` returns the active network's type when it is
 * connected and TYPE_NOT_CONNECTED otherwise. Each case sets the shadow connectivity manager's
 * active network in turn and reads the result.
 */
package com.tellatro.under30.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @Test
    public void reportsTheActiveNetworkOrNotConnected() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, NetworkUtil.getConnectivityStatus(context));

        // Same Wi-Fi type but disconnected, so the type alone must not count as connected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(NetworkUtil.TYPE_NOT_CONNECTED, NetworkUtil.getConnectivityStatus(context));

        // Having no active network at all must give the same result as a disconnected one.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(NetworkUtil.TYPE_NOT_CONNECTED, NetworkUtil.getConnectivityStatus(context));
    }
}
