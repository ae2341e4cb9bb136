/*
 * Realm-persisted venue details (name, room, street, city and state), readable here and without
 * setters. Each getter returns its field as stored, possibly null.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class LocationMeta extends RealmObject {
    private String city;
    private String name;
    private String room;
    private String state;
    private String street;

    public String getCity() {
        return this.city;
    }

    public String getName() {
        return this.name;
    }

    public String getRoom() {
        return this.room;
    }

    public String getState() {
        return this.state;
    }

    public String getStreet() {
        return this.street;
    }
}
