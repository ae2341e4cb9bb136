package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class DirectoryUser extends RealmObject {
    private String category;
    private String fullName;
    private String id;
    private boolean isMatch;
    private String locationCity;
    private String locationCountry;
    private String locationState;
    private String memberType;
    private String name;
    private String organization;
    private String picture;
    private int profileBadgeId;
    private int sponsorPriority;
    private String title;
    private RealmList<Badge> _badges;

    public String getCategory() {
        return this.category;
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getId() {
        return this.id;
    }

    public boolean getIsMatch() {
        return this.isMatch;
    }

    public String getLocationCity() {
        return this.locationCity;
    }

    public String getLocationCountry() {
        return this.locationCountry;
    }

    public String getLocationState() {
        return this.locationState;
    }

    public String getMemberType() {
        return this.memberType;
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

    public int getSponsorPriority() {
        return this.sponsorPriority;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * fullName, or name when fullName is null or empty.
     */
    public String getUserName() {
        return (getFullName() == null || getFullName().isEmpty()) ? getName() : getFullName();
    }

    public RealmList<Badge> get_badges() {
        return this._badges;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsMatch(boolean isMatch) {
        this.isMatch = isMatch;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public void setLocationCountry(String locationCountry) {
        this.locationCountry = locationCountry;
    }

    public void setLocationState(String locationState) {
        this.locationState = locationState;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setProfileBadgeId(int profileBadgeId) {
        this.profileBadgeId = profileBadgeId;
    }

    public void setSponsorPriority(int sponsorPriority) {
        this.sponsorPriority = sponsorPriority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void set_badges(RealmList<Badge> badges) {
        this._badges = badges;
    }
}
