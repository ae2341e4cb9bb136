/*
 * Wraps a String so Realm can keep it in a list. Because val is the primary key, two objects with
 * the same val can't both be stored.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmString extends RealmObject {
    @PrimaryKey
    private String val;

    public RealmString() {
    }

    public RealmString(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }
}
