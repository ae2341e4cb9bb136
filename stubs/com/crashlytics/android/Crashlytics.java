// Stand-in for Crashlytics (com.crashlytics.android), the crash reporting kit: it writes what it is
// given to the log and keeps the messages in the list below instead of sending them to a crash
// service.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    /** Every message logged, in order. */
    public static final List<String> loggedMessages = Collections.synchronizedList(new ArrayList<String>());

    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The kit that Fabric.with started, or null before it. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    /**
     * Only logs a warning and, unlike log(), adds nothing to loggedMessages; the real kit records
     * a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }

    public static void log(String msg) {
        log(Log.DEBUG, TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        loggedMessages.add(msg);
    }
}
