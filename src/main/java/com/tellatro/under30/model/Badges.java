/*
 * Wraps an ElemMatch so that a badge criterion has an elemMatch field.
 */
package com.tellatro.under30.model;

public class Badges {
    public ElemMatch elemMatch;
}
