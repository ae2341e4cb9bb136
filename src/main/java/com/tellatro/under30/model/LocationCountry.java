/*
 * Holds an array of country strings under the field name inq.
 */
package com.tellatro.under30.model;

public class LocationCountry {
    public String[] inq;
}
