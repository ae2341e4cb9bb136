/*
 * Realm-persisted poll option with an id, a content text and a count. Only count has a setter, so
 * it is the one value code can change after loading.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Response extends RealmObject {
    private String content;
    private int count;
    private int id;

    public String getContent() {
        return this.content;
    }

    public int getCount() {
        return this.count;
    }

    public int getId() {
        return this.id;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
