/*
 * Stores one device token as text.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class DeviceToken extends RealmObject {
    private String token;

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
