/*
 * Wraps an ElemMatch; And uses it as its _tags criterion.
 */
package com.tellatro.under30.model;

public class HashTag {
    public ElemMatch elemMatch;
}
