package com.tellatro.under30.model;

import io.realm.an;
import io.realm.ap;

/**
 * Region's constructor takes lists of these same element types and keeps only each entry's name.
 */
public class RealmRegion extends ap {
    private an<RegionCountry> countries;
    private String name;
    private an<RegionState> states;

    public an<RegionCountry> getCountries() {
        return this.countries;
    }

    public String getName() {
        return this.name;
    }

    public an<RegionState> getStates() {
        return this.states;
    }

    public void setCountries(an<RegionCountry> countries) {
        this.countries = countries;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStates(an<RegionState> states) {
        this.states = states;
    }
}
