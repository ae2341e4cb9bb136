/*
 * Single-field holder for an array of badge years under the field name in.
 */
package com.tellatro.under30.model;

public class BadgeYears {
    public int[] in;
}
