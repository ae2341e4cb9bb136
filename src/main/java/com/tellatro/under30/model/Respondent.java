/*
 * Realm-persisted record that links a post id, a user id and the User object. All three can be
 * set, but only userId has a getter.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Respondent extends RealmObject {
    private String postId;
    private User user;
    private String userId;

    public String getUserId() {
        return this.userId;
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
