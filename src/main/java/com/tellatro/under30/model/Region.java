/*
 * Converts a region's Realm lists into plain String arrays of names, built in the constructor from
 * each element's getName(). The arrays can later be replaced directly or rebuilt from new lists.
 */
package com.tellatro.under30.model;

import io.realm.RealmList;

public class Region {
    private String[] countries;
    private String name;
    private String[] states;

    /**
     * A null list leaves the matching array null, not empty, so getStates or getCountries can then
     * return null.
     */
    public Region(String name, RealmList<RegionState> stateList, RealmList<RegionCountry> countryList) {
        this.name = name;
        setStatesFromList(stateList);
        setCountriesFromList(countryList);
    }

    public String[] getCountries() {
        return this.countries;
    }

    public String getName() {
        return this.name;
    }

    public String[] getStates() {
        return this.states;
    }

    public void setCountries(String[] countries) {
        this.countries = countries;
    }

    public void setCountriesFromList(RealmList<RegionCountry> countryList) {
        if (countryList != null) {
            // Copies by index and keeps list order: elements whose names are "France" and "Spain"
            // give {"France", "Spain"}, and an empty list gives a zero-length array.
            this.countries = new String[countryList.size()];
            for (int i = 0; i < countryList.size(); i++) {
                this.countries[i] = countryList.get(i).getName();
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStates(String[] states) {
        this.states = states;
    }

    public void setStatesFromList(RealmList<RegionState> stateList) {
        // Same conversion as for countries; a null list keeps any earlier states array rather than
        // clearing it.
        if (stateList != null) {
            this.states = new String[stateList.size()];
            for (int i = 0; i < stateList.size(); i++) {
                this.states[i] = stateList.get(i).getName();
            }
        }
    }
}
