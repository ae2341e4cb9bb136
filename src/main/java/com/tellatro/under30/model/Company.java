/*
 * Stores a company's name and description, read-only through this class.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Company extends RealmObject {
    private String description;
    private String name;

    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return this.name;
    }
}
