/*
 * Holds a job's location: a coordinate array of doubles, its metadata, and created and modified
 * dates, all with plain accessors.
 */
package com.tellatro.under30.model;

import java.util.Date;

public class JobLocation{

    private Date dateCreated;
    private Date dateModified;
    private double[] location;
    private LocationMeta meta;


    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateModified() {
        return dateModified;
    }

    /**
     * Returns the stored array itself rather than a copy, so changes a caller makes show up in
     * this object.
     */
    public double[] getLocation() {
        return location;
    }

    public LocationMeta getMeta() {
        return meta;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public void setLocation(double[] location) {
        this.location = location;
    }

    public void setMeta(LocationMeta meta) {
        this.meta = meta;
    }
}
