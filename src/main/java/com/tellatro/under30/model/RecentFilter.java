/*
 * Holds limit and offset ints; toString returns JSON from the shared client's Gson instead of
 * Object's default text.
 */
package com.tellatro.under30.model;

import com.tellatro.under30.ForbesApplication;

public class RecentFilter {
    public int limit;
    public int offset;

    public String toString() {
        return ForbesApplication.getClient().getGson().toJson(this);
    }
}
