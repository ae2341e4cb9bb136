/*
 * Holds an array of state strings under the field name inq.
 */
package com.tellatro.under30.model;

public class LocationState {
    public String[] inq;
}
