package com.tellatro.under30.model;

import io.realm.ap;

/**
 * Holds only meta, which stays null until set.
 */
public class EventLocation extends ap {

    private LocationMeta meta;

    public LocationMeta getMeta() {
        return meta;
    }

    public void setMeta(LocationMeta meta) {
        this.meta = meta;
    }
}
