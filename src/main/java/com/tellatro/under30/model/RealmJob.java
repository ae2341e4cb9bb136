/*
 * Represents a job as a Realm-persisted object. It links to a company, a user held both as an
 * object and as a userId string, a location and media. Followers, qualifications and
 * responsibilities are RealmList relations. Accessors only store or return fields; none of them
 * validates input or keeps user and userId in step. Qualifications and responsibilities share the
 * JobData element type, so the list an entry belongs to depends only on which setter or getter is
 * used.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class RealmJob extends RealmObject {
    private Company company;
    /**
     * Dates are stored as given; no accessor checks dateModified against dateCreated.
     */
    private Date dateCreated;
    private Date dateModified;
    private String description;
    private RealmList<FollowRelation> followers;
    private String id;
    private RealmList<JobData> qualifications;
    private RealmList<JobData> responsibilities;
    private String title;
    /**
     * setUser does not change userId, and setUserId does not change user, so both must be set when
     * they have to match.
     */
    private User user;
    private String userId;
    /**
     * Holds a RealmJobLocation whose own coordinate list and meta describe the place; the field is
     * null until set_location is called.
     */
    private RealmJobLocation _location;
    private Media _media;

    public Company getCompany() {
        return this.company;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public Date getDateModified() {
        return this.dateModified;
    }

    public String getDescription() {
        return this.description;
    }

    public RealmList<FollowRelation> getFollowers() {
        return this.followers;
    }

    public String getId() {
        return this.id;
    }

    public RealmList<JobData> getQualifications() {
        return this.qualifications;
    }

    public RealmList<JobData> getResponsibilities() {
        return this.responsibilities;
    }

    public String getTitle() {
        return this.title;
    }

    public User getUser() {
        return this.user;
    }

    public String getUserId() {
        return this.userId;
    }

    public RealmJobLocation get_location() {
        return this._location;
    }

    public Media get_media() {
        return this._media;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setDateCreated(Date date) {
        this.dateCreated = date;
    }

    public void setDateModified(Date date) {
        this.dateModified = date;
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

    public void setQualifications(RealmList<JobData> qualifications) {
        this.qualifications = qualifications;
    }

    public void setResponsibilities(RealmList<JobData> responsibilities) {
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

    public void set_location(RealmJobLocation realmJobLocation) {
        this._location = realmJobLocation;
    }

    public void set_media(Media media) {
        this._media = media;
    }
}
