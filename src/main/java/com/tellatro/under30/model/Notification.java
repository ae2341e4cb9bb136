/*
 * Realm object for one notification, holding its Content, its creation date and a string _id. The
 * accessors get_id and set_id follow the underscore field name, and none of them check their
 * input.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

import java.util.Date;

public class Notification extends RealmObject {

    private Content content;

    private Date dateCreated;

    private String _id;

    public Content getContent() {
        return content;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String get_id() {
        return _id;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
