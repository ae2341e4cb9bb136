/*
 * Models a user profile that Realm persists and Gson maps to and from JSON. It holds contact
 * details and social handles, a location stored both as a Location object and as separate city,
 * state and country strings, and related lists of badges, interests and work experiences. Most
 * accessors only store or return a field. The user-name pair is the exception: it derives its
 * value from fullName and name and does not use the userName field. Follower and following counts,
 * plus the following and match flags, are marked deserialize-only for Gson.
 */
package com.tellatro.under30.model;

import com.google.gson.annotations.Expose;

import io.realm.RealmList;
import io.realm.RealmObject;

public class ProfileUser extends RealmObject {
    private String bio;
    private String category;
    private String email;
    private String facebook;
    @Expose(serialize = false)
    private String followerCount;
    @Expose(serialize = false)
    private String followingCount;
    private String fullName;
    private String id;
    private String instagram;
    @Expose(serialize = false)
    private boolean isFollowing;
    @Expose(serialize = false)
    private boolean isMatch;
    private String linkedin;
    /**
     * This Location object sits alongside the three location strings, and no accessor keeps them
     * in step, so each one must be set on its own.
     */
    private Location location;
    private String locationCity;
    private String locationCountry;
    private String locationState;
    private String memberType;
    private String name;
    private String organization;
    private String picture;
    /**
     * A plain int id that stays 0 until it is set.
     */
    private int profileBadgeId;
    /**
     * Persisted and mapped like the other plain fields; RawUser carries a flag of the same name on
     * its own.
     */
    private boolean skipOnboarding;
    private String title;
    private String twitter;
    /**
     * getUserName does not read this field and setUserName does not write it, since both work on
     * fullName and name. A value placed here, for example one read from JSON, is therefore not
     * what getUserName returns.
     */
    private String userName;
    private String website;
    private RealmList<Badge> _badges;
    private RealmList<Interest> _interests;
    private RealmList<WorkExperience> _workExperiences;

    public String getBio() {
        return this.bio;
    }

    public String getCategory() {
        return this.category;
    }

    public String getEmail() {
        return this.email;
    }

    public String getFacebook() {
        return this.facebook;
    }

    public String getFollowerCount() {
        return this.followerCount;
    }

    public String getFollowingCount() {
        return this.followingCount;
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

    public Location getLocation() {
        return this.location;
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

    public String getTitle() {
        return this.title;
    }

    public String getTwitter() {
        return this.twitter;
    }

    /**
     * Prefers fullName and falls back to name when fullName is null or empty. Examples: fullName
     * "" with name "Ann" gives "Ann"; fullName "Ann Lee" gives "Ann Lee"; both null gives null. A
     * fullName of only spaces counts as present, because isEmpty does not trim.
     */
    public String getUserName() {
        return (getFullName() == null || getFullName().isEmpty()) ? getName() : getFullName();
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

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setFollowerCount(String followerCount) {
        this.followerCount = followerCount;
    }

    public void setFollowingCount(String followingCount) {
        this.followingCount = followingCount;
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

    public void setLocation(Location location) {
        this.location = location;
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

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    /**
     * Writes the same value into fullName and name, so getUserName returns it afterwards.
     * setUserName("") sets both to empty, and getUserName then returns the empty name; passing
     * null clears both.
     */
    public void setUserName(String userName) {
        setFullName(userName);
        setName(userName);
    }

    public void setWebsite(String website) {
        this.website = website;
    }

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
