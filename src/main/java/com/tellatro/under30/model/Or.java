/*
 * Plain data holder that pairs an array of And entries with a type string.
 */
package com.tellatro.under30.model;

public class Or {
    public And[] and;
    public String type;
}
