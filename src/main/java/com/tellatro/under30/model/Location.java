/*
 * Realm-persisted place split into city, state and country, each a free string with a get and set
 * pair. No setter checks its value, so any part may be null.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Location extends RealmObject {
    private String city;
    private String country;
    private String state;

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        return this.country;
    }

    public String getState() {
        return this.state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }
}
