/*
 * Holds the URI of a picture a post is being created from.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class CreatePostUri extends RealmObject {
    private String uri;

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
