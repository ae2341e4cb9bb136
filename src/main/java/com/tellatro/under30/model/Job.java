/*
 * Plain data holder for a job posting: company, title, description, qualification and
 * responsibility arrays, created and modified dates, the poster as both a User and an id,
 * followers, location and media. It does not extend RealmObject, yet its followers field is typed
 * as a RealmList.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;

import java.util.Date;

public class Job {

    private Company company;
    private Date dateCreated;
    private Date dateModified;
    private String description;
    /**
     * Each follower is a FollowRelation record carrying follower and followee ids.
     */
    private RealmList<FollowRelation> followers;
    private String id;
    /**
     * Array fields are stored and returned as the same reference, so a caller's edits to a
     * returned array change this job.
     */
    private String[] qualifications;
    private String[] responsibilities;
    private String title;
    /**
     * user and userId are set separately, and nothing here keeps them in step.
     */
    private User user;
    private String userId;
    private JobLocation _location;
    private Media _media;

    public Company getCompany() {
        return company;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public String getDescription() {
        return description;
    }

    public RealmList<FollowRelation> getFollowers() {
        return followers;
    }

    public String getId() {
        return id;
    }

    public String[] getQualifications() {
        return qualifications;
    }

    public String[] getResponsibilities() {
        return responsibilities;
    }

    public String getTitle() {
        return title;
    }

    public User getUser() {
        return user;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The underscore-named fields use accessors of the same form: get_location, set_location,
     * get_media and set_media.
     */
    public JobLocation get_location() {
        return _location;
    }

    public Media get_media() {
        return _media;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFollowers(RealmList<FollowRelation> followers) {
        this.followers = followers;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setQualifications(String[] qualifications) {
        this.qualifications = qualifications;
    }

    public void setResponsibilities(String[] responsibilities) {
        this.responsibilities = responsibilities;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void set_location(JobLocation location) {
        _location = location;
    }

    public void set_media(Media media) {
        _media = media;
    }


}
