/*
 * Stores a category by its name.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Category extends RealmObject {
    private String name;

    public String getName() {
        return this.name;
    }
}
