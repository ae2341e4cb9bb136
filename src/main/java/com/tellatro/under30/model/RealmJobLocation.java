/*
 * Stores a job location for Realm as a list of Coordinate entries plus a LocationMeta object,
 * together with created and modified dates; accessors only store or return fields.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class RealmJobLocation extends RealmObject {
    private Date dateCreated;
    private Date dateModified;
    /**
     * The getter returns the list as held, so changes made through it change this object; the
     * field is null until a list is set.
     */
    private RealmList<Coordinate> location;
    private LocationMeta meta;

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public Date getDateModified() {
        return this.dateModified;
    }

    public RealmList<Coordinate> getLocation() {
        return this.location;
    }

    public LocationMeta getMeta() {
        return this.meta;
    }

    public void setDateCreated(Date date) {
        this.dateCreated = date;
    }

    public void setDateModified(Date date) {
        this.dateModified = date;
    }

    public void setLocation(RealmList<Coordinate> location) {
        this.location = location;
    }

    public void setMeta(LocationMeta locationMeta) {
        this.meta = locationMeta;
    }
}
