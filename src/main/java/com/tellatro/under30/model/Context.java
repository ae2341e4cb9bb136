/*
 * Stores a context record with its id, image, type, owning user id and a hashtag.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Context extends RealmObject {
    /**
     * hashtag can be set through setHashtag but has no getter.
     */
    private String hashtag;
    private String id;
    private String image;
    private String type;
    private String userId;

    public String getId() {
        return this.id;
    }

    public String getImage() {
        return this.image;
    }

    public String getType() {
        return this.type;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }
}
