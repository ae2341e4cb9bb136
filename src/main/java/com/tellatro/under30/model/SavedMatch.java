/*
 * Plain, non-Realm pair read through getters, in which user is a full User object.
 */
package com.tellatro.under30.model;

/**
 * A match candidate: the match's id and the member it offers.
 */
public class SavedMatch {
    private String id;
    private User user;

    public String getId() {
        return this.id;
    }

    public User getUser() {
        return this.user;
    }
}
