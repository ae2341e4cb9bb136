/*
 * Stores one directory entry for a user: names, location, membership, organization, picture, badge
 * and ranking fields, and the user's badges.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class DirectoryUser extends RealmObject {
    private String category;
    private String fullName;
    private String id;
    /**
     * Can be set through setIsMatch but has no getter here.
     */
    private boolean isMatch;
    private String locationCity;
    private String locationCountry;
    private String locationState;
    private String memberType;
    private String name;
    private String organization;
    private String picture;
    /**
     * The profile badge id is held as an int, separate from the _badges list.
     */
    private int profileBadgeId;
    private int sponsorPriority;
    private String title;
    private RealmList<Badge> _badges;

    public String getFullName() {
        return this.fullName;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getOrganization() {
        return this.organization;
    }

    public String getPicture() {
        return this.picture;
    }

    public int getProfileBadgeId() {
        return this.profileBadgeId;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * fullName, or name when fullName is null or empty.
     */
    public String getUserName() {
        // Example: a fullName of "" and a name of "Sam" give "Sam"; when both are null the result
        // is null.
        return (getFullName() == null || getFullName().isEmpty()) ? getName() : getFullName();
    }

    public RealmList<Badge> get_badges() {
        return this._badges;
    }

    public void setIsMatch(boolean isMatch) {
        this.isMatch = isMatch;
    }
}
