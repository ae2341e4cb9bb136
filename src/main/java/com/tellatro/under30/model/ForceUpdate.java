/*
 * Holds a required-update flag and release notes; getForce returns the updateRequired field.
 */
package com.tellatro.under30.model;

public class ForceUpdate{

    private boolean updateRequired;
    private String notes;

    public boolean getForce() {
        return updateRequired;
    }

    public String getNotes() {
        return notes;
    }
}
