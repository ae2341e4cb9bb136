// Stand-in for the Facebook SDK's FacebookSdk (com.facebook). Nothing here talks to Facebook, so
// there is nothing to initialize; the login request code stays 0xface (see LoginManager).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context, int callbackRequestCodeOffset) {
    }
}
