/*
 * Realm-persisted event record that only exposes getters: name, description, start and end dates,
 * an EventLocation, a website, a Media item, speakers and followers. Each getter returns its field
 * as stored, and nothing here checks that startDate comes before endDate.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class Event extends RealmObject {
    private String description;
    private Date endDate;
    private EventLocation eventLocation;
    /**
     * Followers are FollowRelation records, while speakers are full User objects, and both getters
     * return the list itself rather than a copy.
     */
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

    public RealmList<User> getSpeakers() {
        return this.speakers;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public String getWebsite() {
        return this.website;
    }

    public Media get_media() {
        return this._media;
    }
}
