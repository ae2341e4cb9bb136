/*
 * Carries the position of a reselected item as a public int.
 */
package com.tellatro.under30.event;

public class FragmentReselectedEvent {

    public int position;

    public FragmentReselectedEvent(int position) {
        this.position = position;
    }
}
