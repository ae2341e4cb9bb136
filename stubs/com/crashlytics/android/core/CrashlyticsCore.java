// Stand-in for CrashlyticsCore (com.crashlytics.android.core): keeps the user that crash reports
// would name.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public String userName;
    public String userEmail;

    public void setUserName(String name) {
        userName = name;
    }

    public void setUserEmail(String email) {
        userEmail = email;
    }
}
