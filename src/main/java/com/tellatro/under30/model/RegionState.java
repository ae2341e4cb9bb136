/*
 * Realm-persisted state name, built empty for Realm or with its name, in the same shape as
 * RegionCountry.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class RegionState extends RealmObject {
    private String name;

    public RegionState() {
    }

    public RegionState(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
