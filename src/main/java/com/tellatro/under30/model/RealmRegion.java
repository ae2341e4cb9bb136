/*
 * Realm-stored form of a named region with country and state lists. Their element types match what
 * Region's constructor takes to build plain string arrays. Accessors only store or return fields.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class RealmRegion extends RealmObject {
    private RealmList<RegionCountry> countries;
    private String name;
    private RealmList<RegionState> states;

    public RealmList<RegionCountry> getCountries() {
        return this.countries;
    }

    public String getName() {
        return this.name;
    }

    public RealmList<RegionState> getStates() {
        return this.states;
    }

    public void setCountries(RealmList<RegionCountry> countries) {
        this.countries = countries;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStates(RealmList<RegionState> states) {
        this.states = states;
    }
}
