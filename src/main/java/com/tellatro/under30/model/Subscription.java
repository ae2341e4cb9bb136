/*
 * Realm-persisted subscription option with a name, a value and a description. Description can be
 * set but has no getter; name and value can be both read and written. No setter checks its input.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Subscription extends RealmObject {
    private String description;
    private String name;
    private String value;

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
