package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class Event extends RealmObject {
    private String description;
    private Date endDate;
    private EventLocation eventLocation;
    private RealmList<FollowRelation> followers;
    private String id;
    private String name;
    private String ownerId;
    private RealmList<User> speakers;
    private Date startDate;
    private String type;
    private String website;
    private Media _media;

    public String getDescription() {
        return this.description;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public EventLocation getEventLocation() {
        return this.eventLocation;
    }

    public RealmList<FollowRelation> getFollowers() {
        return this.followers;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getOwnerId() {
        return this.ownerId;
    }

    public RealmList<User> getSpeakers() {
        return this.speakers;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public String getType() {
        return this.type;
    }

    public String getWebsite() {
        return this.website;
    }

    public Media get_media() {
        return this._media;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setEventLocation(EventLocation eventLocation) {
        this.eventLocation = eventLocation;
    }

    public void setFollowers(RealmList<FollowRelation> followers) {
        this.followers = followers;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setSpeakers(RealmList<User> speakers) {
        this.speakers = speakers;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void set_media(Media media) {
        this._media = media;
    }
}
