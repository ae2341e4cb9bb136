/*
 * Holds one tag for Realm: text, type, a context, an int start index and length, and a creation
 * date kept as a string. A copy constructor duplicates another tag's fields.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class Tag extends RealmObject {
    private Context context;
    private String dateCreated;
    private int length;
    private int startIndex;
    private String text;
    private String type;

    /**
     * Realm needs a public no-argument constructor once another constructor is declared.
     */
    public Tag() {
    }

    /**
     * Copies all six fields from tag into a new, unmanaged object. The context is shared by
     * reference, not copied, and a null tag throws NullPointerException.
     */
    public Tag(Tag tag) {
        this.text = tag.getText();
        this.type = tag.getType();
        this.dateCreated = tag.getDateCreated();
        this.startIndex = tag.getStartIndex();
        this.length = tag.getLength();
        this.context = tag.getContext();
    }

    public Context getContext() {
        return this.context;
    }

    public String getDateCreated() {
        return this.dateCreated;
    }

    public int getLength() {
        return this.length;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public String getText() {
        return this.text;
    }

    public String getType() {
        return this.type;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }
}
