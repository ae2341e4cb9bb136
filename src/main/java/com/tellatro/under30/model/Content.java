/*
 * Realm object carrying a notification's payload: an action string, a Context value, the message
 * text, a NotificationObject and the User involved. Notification holds one of these as its
 * content, and every accessor is a plain read or write.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Content extends RealmObject {

    private String action;

    private Context context;

    private String message;

    private NotificationObject object;

    private User user;

    public String getAction() {
        return action;
    }

    public Context getContext() {
        return context;
    }

    public String getMessage() {
        return message;
    }

    public NotificationObject getObject() {
        return object;
    }

    public User getUser() {
        return user;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setObject(NotificationObject object) {
        this.object = object;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
