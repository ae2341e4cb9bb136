/*
 * Holds app-wide configuration values as a plain bean: summit filters, subscriptions, a summit
 * name, a summit link map, a VIP hashtag and key, and a forced-update link. Every getter returns
 * the stored reference, and every setter replaces it without copying or checking. A list or map
 * taken from a getter and changed in place therefore changes this object too.
 */
package com.tellatro.under30.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Options {
    private ArrayList<SummitFilter> filters;
    private String forcedUpdateLink;
    private ArrayList<Subscription> subscriptions;
    /**
     * String keys map to string values, and nothing here restricts which keys appear; if no map
     * was ever set, the getter returns null.
     */
    private HashMap<String, String> summitLinks;
    private String summitName;
    private String vipHashtag;
    private String vipKey;

    public ArrayList<SummitFilter> getFilters() {
        return this.filters;
    }

    public String getForcedUpdateLink() {
        return this.forcedUpdateLink;
    }

    public ArrayList<Subscription> getSubscriptions() {
        return this.subscriptions;
    }

    public HashMap<String, String> getSummitLinks() {
        return this.summitLinks;
    }

    public String getSummitName() {
        return this.summitName;
    }

    public String getVipHashtag() {
        return this.vipHashtag;
    }

    public String getVipKey() {
        return this.vipKey;
    }

    public void setFilters(ArrayList<SummitFilter> filters) {
        this.filters = filters;
    }

    public void setForcedUpdateLink(String forcedUpdateLink) {
        this.forcedUpdateLink = forcedUpdateLink;
    }

    public void setSubscriptions(ArrayList<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setSummitLinks(HashMap<String, String> summitLinks) {
        this.summitLinks = summitLinks;
    }

    public void setSummitName(String summitName) {
        this.summitName = summitName;
    }

    public void setVipHashtag(String vipHashtag) {
        this.vipHashtag = vipHashtag;
    }

    public void setVipKey(String vipKey) {
        this.vipKey = vipKey;
    }
}
