/*
 * Stores one award on a user's profile: its date, location, name, year and media.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

import java.util.Date;

public class Badge extends RealmObject {
    private Date dateAwarded;
    private String location;
    private String name;
    /**
     * year has no getter, so it cannot be read through this class.
     */
    private int year;
    private Media _media;

    public Date getDateAwarded() {
        return this.dateAwarded;
    }

    public String getLocation() {
        return this.location;
    }

    public String getName() {
        return this.name;
    }

    public Media get_media() {
        return this._media;
    }
}
