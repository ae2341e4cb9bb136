/*
 * Realm-persisted job name; Realm needs the empty constructor, and the other one sets the name.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class JobData extends RealmObject {
    private String name;

    public JobData() {
    }

    public JobData(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
