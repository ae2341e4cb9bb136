/*
 * Realm-persisted group of four strings (dataType, description, key and valueToFilter), each with
 * a get and set pair. No setter checks its value, and nothing ties dataType to the form of
 * valueToFilter, so any combination, nulls included, can be stored and read back unchanged.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class SummitFilter extends RealmObject {
    private String dataType;
    private String description;
    private String key;
    private String valueToFilter;

    public String getDataType() {
        return this.dataType;
    }

    public String getDescription() {
        return this.description;
    }

    public String getKey() {
        return this.key;
    }

    public String getValueToFilter() {
        return this.valueToFilter;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValueToFilter(String valueToFilter) {
        this.valueToFilter = valueToFilter;
    }
}
