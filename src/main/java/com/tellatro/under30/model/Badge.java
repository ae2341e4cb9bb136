package com.tellatro.under30.model;

import io.realm.RealmObject;

import java.util.Date;

public class Badge extends RealmObject {
    private Date dateAwarded;
    private String location;
    private String name;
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

    public int getYear() {
        return this.year;
    }

    public Media get_media() {
        return this._media;
    }

    public void setDateAwarded(Date dateAwarded) {
        this.dateAwarded = dateAwarded;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void set_media(Media media) {
        this._media = media;
    }
}
