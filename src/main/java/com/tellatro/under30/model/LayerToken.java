/*
 * Realm object storing one identity token string, with the field and accessors keeping the
 * underscore form identity_token.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class LayerToken extends RealmObject {
    private String identity_token;

    public String getIdentity_token() {
        return identity_token;
    }

    public void setIdentity_token(String identity_token) {
        this.identity_token = identity_token;
    }
}
