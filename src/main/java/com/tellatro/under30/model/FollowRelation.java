/*
 * Realm object linking a follower User to a followed Event, through both object references and id
 * strings, plus a type string, creation date and own id. The composite key is always derived from
 * the two ids.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

import java.util.Date;

public class FollowRelation extends RealmObject {
    private String compositeKey;

    private Date created;
    private Event followee;
    private String followeeId;

    private String followeeType;

    private User follower;
    private String followerId;
    private String id;

    /**
     * Recomputes and caches the key on each call as followeeId followed by followerId. For
     * example, "e1" and "u2" give "e1u2", and a null id adds the text "null".
     */
    public String getCompositeKey() {
        compositeKey = getFolloweeId() + getFollowerId();
        return compositeKey;
    }

    public Date getCreated() {
        return created;
    }

    public Event getFollowee() {
        return followee;
    }

    public String getFolloweeId() {
        return followeeId;
    }

    public String getFolloweeType() {
        return followeeType;
    }

    public User getFollower() {
        return follower;
    }

    public String getFollowerId() {
        return followerId;
    }

    public String getId() {
        return id;
    }

    /**
     * Ignores its argument and derives the key from the current ids, so it gives the intended
     * value only after both ids are set.
     */
    public void setCompositeKey(String compositeKey) {
        this.compositeKey = getFolloweeId() + getFollowerId();
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setFollowee(Event followee) {
        this.followee = followee;
    }

    public void setFolloweeId(String followeeId) {
        this.followeeId = followeeId;
    }

    public void setFolloweeType(String followeeType) {
        this.followeeType = followeeType;
    }

    public void setFollower(User follower) {
        this.follower = follower;
    }

    public void setFollowerId(String followerId) {
        this.followerId = followerId;
    }

    public void setId(String id) {
        this.id = id;
    }
}
