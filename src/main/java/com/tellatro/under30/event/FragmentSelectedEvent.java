/*
 * Carries a selected position; the conversations list scrolls to top when it receives one.
 */
package com.tellatro.under30.event;

public class FragmentSelectedEvent {

    public int position;

    public FragmentSelectedEvent(int position) {
        this.position = position;
    }
}
