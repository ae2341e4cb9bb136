/*
 * Realm-persisted like that ties a post id to a user, both by userId and as an embedded User.
 * Nothing here keeps userId and user.getId() in step, so callers set both.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Like extends RealmObject {
    private String id;
    private String postId;
    private User user;
    private String userId;

    public String getId() {
        return this.id;
    }

    public String getPostId() {
        return this.postId;
    }

    public User getUser() {
        return this.user;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
