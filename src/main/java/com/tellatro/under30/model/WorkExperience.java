/*
 * Realm-persisted job entry for a User's _workExperiences list: company, title, description, start
 * and end dates. Every field except id can be set, and id only has a getter. The dates are
 * java.util.Date values, and nothing checks that startDate comes before endDate or that either is
 * present, so a null endDate is possible.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

import java.util.Date;

public class WorkExperience extends RealmObject {
    private String company;
    private String description;
    private Date endDate;
    private String id;
    private Date startDate;
    private String title;

    public String getCompany() {
        return this.company;
    }

    public String getDescription() {
        return this.description;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public String getId() {
        return this.id;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public String getTitle() {
        return this.title;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
