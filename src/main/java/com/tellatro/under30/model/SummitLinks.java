/*
 * Maps a fixed set of summit link entries from JSON into a Realm-persisted object, with one string
 * per entry.
 */
package com.tellatro.under30.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class SummitLinks extends RealmObject {
    /**
     * Capitalised field names match capitalised JSON keys such as ContactInfo under Gson's default
     * naming, which uses each field name as is.
     */
    private String ContactInfo;
    private String Floorplan;
    @SerializedName("Sponsor Perks")
    private String sponsorperks;
    private String Transportation;
    private String WiFi;

    public String getContactInfo() {
        return this.ContactInfo;
    }

    public String getFloorplan() {
        return this.Floorplan;
    }

    public String getSponsorperks() {
        return this.sponsorperks;
    }

    public String getTransportation() {
        return this.Transportation;
    }

    public String getWiFi() {
        return this.WiFi;
    }

    public void setContactInfo(String contactInfo) {
        this.ContactInfo = contactInfo;
    }

    public void setFloorplan(String floorplan) {
        this.Floorplan = floorplan;
    }

    public void setSponsorperks(String sponsorperks) {
        this.sponsorperks = sponsorperks;
    }

    public void setTransportation(String transportation) {
        this.Transportation = transportation;
    }

    public void setWiFi(String wiFi) {
        this.WiFi = wiFi;
    }
}
