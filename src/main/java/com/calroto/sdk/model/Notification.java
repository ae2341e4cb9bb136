/*
 * Holds a notification's optional title, body and two string maps. The title is set through a
 * chainable setter, and every getter returns the stored value as it is.
 */
package com.calroto.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains information about the system announcement to present
 * when the recipient Conversation participants receive
 * Message from a Conversation.
 *
 * @see {@link Message}
 */
public class Notification {
    /**
     * Every field starts null. Getters hand back null until a value is set, so callers must check.
     */
    private String title = null;
    private String body = null;
    /**
     * Declared as HashMap but returned by getData as the Map interface.
     */
    private HashMap<String, String> data = null;
    private HashMap<String, String> extras = null;

    /**
     * Set the title.
     *
     * @param title Title to display in the notification.
     * @return Returns <b>this</b> in order to facilitate chaining.
     */
    public Notification setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /**
     * This returns the field itself rather than a copy. A caller that mutates it changes this
     * notification, and it may be null.
     */
    public Map<String, String> getData() {
        return data;
    }

    public Map<String, String> getExtras() {
        // Like getData, this returns the stored map itself, or null.
        return extras;
    }
}
