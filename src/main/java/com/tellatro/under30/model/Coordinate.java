/*
 * Stores one number of a location's coordinate pair as text.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Coordinate extends RealmObject {
    /**
     * One number of a job location's coordinate pair, as text.
     */
    private String value;

    /**
     * The no-argument constructor leaves value null.
     */
    public Coordinate() {
    }

    public Coordinate(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
