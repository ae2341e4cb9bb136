// Stand-in for CrashlyticsCore (com.crashlytics.android.core): keeps the email of the user that
// crash reports would name.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public String userEmail;

    /**
     * The name is dropped; the real core attaches it to reports.
     */
    public void setUserName(String name) {
    }

    public void setUserEmail(String email) {
        userEmail = email;
    }
}
