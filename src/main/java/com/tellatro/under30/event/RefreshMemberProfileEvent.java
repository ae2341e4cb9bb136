/*
 * A marker event with no payload; its type alone carries the meaning.
 */
package com.tellatro.under30.event;

public class RefreshMemberProfileEvent {

    public RefreshMemberProfileEvent() {

    }
}
