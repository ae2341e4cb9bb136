/*
 * Realm object whose only content is the location metadata of an event.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class EventLocation extends RealmObject {

    private LocationMeta meta;

    public LocationMeta getMeta() {
        return meta;
    }

    public void setMeta(LocationMeta meta) {
        this.meta = meta;
    }
}
