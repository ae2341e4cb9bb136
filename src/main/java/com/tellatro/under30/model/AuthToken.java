/*
 * Stores an auth token the server issues: its id, its creation time, its lifetime and its user.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

import java.util.Date;

public class AuthToken extends RealmObject {
    private Date created;
    private String id;
    /**
     * Seconds the token lives after created, as the server sends them.
     */
    private String ttl;
    private User user;

    public Date getCreated() {
        return this.created;
    }

    public String getId() {
        return this.id;
    }

    public String getTtl() {
        return this.ttl;
    }

    public User getUser() {
        return this.user;
    }

    /**
     * created is the only field with a setter.
     */
    public void setCreated(Date created) {
        this.created = created;
    }
}
