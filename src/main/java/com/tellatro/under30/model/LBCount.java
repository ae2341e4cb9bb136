/*
 * Not a RealmObject, so Realm never stores it; it only carries the number.
 */
package com.tellatro.under30.model;

/**
 * The {"count": n} answer of a count endpoint.
 */
public class LBCount {
    private int count;

    public int getCount() {
        return this.count;
    }
}
