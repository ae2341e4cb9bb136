/*
 * Realm-persisted member profile: contact and social handles, names, location parts, member type,
 * a badge id and flags, plus lists of subscription strings, badges, interests and work
 * experiences. Every field has a plain getter and setter with no checks, except getUserName, which
 * falls back to fullName while userName is null. The boolean flags use getIsX and setIsX names,
 * and the list fields keep their leading underscore in the accessor names.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class User extends RealmObject {
    private String bio;
    private String category;
    /**
     * Kept as a java.util.Date; no age or formatted text is derived from it here.
     */
    private Date dateOfBirth;
    private String email;
    private String facebook;
    private String fullName;
    private String id;
    private String instagram;
    /**
     * Primitive booleans default to false, so a User whose flags were never set reads as not
     * following and not a match.
     */
    private boolean isFollowing;
    private boolean isMatch;
    private String linkedin;
    /**
     * Location is held as three flat strings rather than as a Location object, so each part is set
     * and read on its own and may be null independently.
     */
    private String locationCity;
    private String locationCountry;
    private String locationState;
    private String memberType;
    private String name;
    private String organization;
    private String picture;
    /**
     * A primitive int, so an unset badge id reads as 0, never null.
     */
    private int profileBadgeId;
    /**
     * False unless set, like the other flags.
     */
    private boolean skipOnboarding;
    /**
     * Each subscription is a RealmString whose val is its primary key, so the same string can't be
     * stored as two separate RealmString objects.
     */
    private RealmList<RealmString> subscriptions;
    private String title;
    private String twitter;
    /**
     * Filled from fullName or name by RealmSetup's pre-update, not by the server; until then
     * getUserName gives fullName.
     */
    private String userName;
    private String website;
    /**
     * These three lists may be null on an object that was never filled; the getters return the
     * list itself, so callers check before iterating.
     */
    private RealmList<Badge> _badges;
    private RealmList<Interest> _interests;
    private RealmList<WorkExperience> _workExperiences;

    public String getBio() {
        return this.bio;
    }

    public String getCategory() {
        return this.category;
    }

    public Date getDateOfBirth() {
        return this.dateOfBirth;
    }

    public String getEmail() {
        return this.email;
    }

    public String getFacebook() {
        return this.facebook;
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getId() {
        return this.id;
    }

    public String getInstagram() {
        return this.instagram;
    }

    public boolean getIsFollowing() {
        return this.isFollowing;
    }

    public boolean getIsMatch() {
        return this.isMatch;
    }

    public String getLinkedin() {
        return this.linkedin;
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

    public boolean getSkipOnboarding() {
        return this.skipOnboarding;
    }

    public RealmList<RealmString> getSubscriptions() {
        return this.subscriptions;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTwitter() {
        return this.twitter;
    }

    /**
     * Example: with userName null and fullName "F", this gives "F"; once userName holds "U" it
     * gives "U", whatever fullName holds. If both are null, it returns null.
     */
    public String getUserName() {
        return this.userName != null ? this.userName : this.fullName;
    }

    public String getWebsite() {
        return this.website;
    }

    public RealmList<Badge> get_badges() {
        return this._badges;
    }

    public RealmList<Interest> get_interests() {
        return this._interests;
    }

    public RealmList<WorkExperience> get_workExperiences() {
        return this._workExperiences;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public void setIsMatch(boolean isMatch) {
        this.isMatch = isMatch;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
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

    public void setSkipOnboarding(boolean skipOnboarding) {
        this.skipOnboarding = skipOnboarding;
    }

    /**
     * Replaces the whole list reference rather than adding to the current list.
     */
    public void setSubscriptions(RealmList<RealmString> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Like the other list setters, this swaps in the given list as is and doesn't merge it with
     * the old one.
     */
    public void set_badges(RealmList<Badge> badges) {
        this._badges = badges;
    }

    public void set_interests(RealmList<Interest> interests) {
        this._interests = interests;
    }

    public void set_workExperiences(RealmList<WorkExperience> workExperiences) {
        this._workExperiences = workExperiences;
    }
}
