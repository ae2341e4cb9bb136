/*
 * Not instantiable; it only holds Attribute, the enum that Transactions.run receives.
 */
package com.calroto.sdk.internal.model;

/**
 * A change to a model object.
 */
public final class ModelEvent {
    private ModelEvent() {
    }

    /**
     * The part of a model object that a change touches.
     */
    public enum Attribute {
        CONTENT
    }
}
