/*
 * Abstract model that exposes an ID and a display name, both supplied by subclasses.
 */
package com.calroto.sdk.model;

public abstract class Actor implements Model {
    public abstract String getId();
    public abstract String getName();
}
