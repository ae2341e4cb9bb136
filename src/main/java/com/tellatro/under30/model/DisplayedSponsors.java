/*
 * Realm object with one flag recording whether sponsors have been displayed. The getter keeps the
 * is-prefixed name isHasDisplayedSponsors.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class DisplayedSponsors extends RealmObject {
    private boolean hasDisplayedSponsors;

    public boolean isHasDisplayedSponsors() {
        return hasDisplayedSponsors;
    }

    public void setHasDisplayedSponsors(boolean hasDisplayedSponsors) {
        this.hasDisplayedSponsors = hasDisplayedSponsors;
    }
}
