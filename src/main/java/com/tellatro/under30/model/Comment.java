/*
 * Stores a comment on a post. It keeps the post and author ids as plain strings next to the User
 * object, along with the comment's tags.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class Comment extends RealmObject {
    private String content;
    private Date dateCreated;
    /**
     * Written through setId but never read back here, since there is no getter.
     */
    private String id;
    /**
     * The post and user ids are stored separately from the user object; setUser and setUserId do
     * not update each other.
     */
    private String postId;
    private User user;
    private String userId;
    /**
     * Tags as a Realm list, which set_tags replaces as a whole.
     */
    private RealmList<Tag> _tags;

    public String getContent() {
        return this.content;
    }

    public Date getDateCreated() {
        return this.dateCreated;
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

    public RealmList<Tag> get_tags() {
        return this._tags;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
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

    public void set_tags(RealmList<Tag> tags) {
        this._tags = tags;
    }
}
