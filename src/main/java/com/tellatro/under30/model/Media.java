/*
 * Realm-persisted media item: a name, a type string, a url and a MediaMeta that may be null. Event
 * and SplashScreen reach it through their _media fields. All four fields have setters, so the meta
 * can be attached after the item is built.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Media extends RealmObject {
    private MediaMeta meta;
    private String name;
    private String type;
    private String url;

    public MediaMeta getMeta() {
        return this.meta;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public String getUrl() {
        return this.url;
    }

    public void setMeta(MediaMeta meta) {
        this.meta = meta;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
