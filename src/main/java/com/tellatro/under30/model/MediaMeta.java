/*
 * Realm-persisted preview data for a Media item: title, image and url, readable here and never
 * set.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class MediaMeta extends RealmObject {
    private String image;
    private String title;
    private String url;

    public String getImage() {
        return this.image;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }
}
