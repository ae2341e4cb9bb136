/*
 * Realm object pairing a set of feature flags with an id string and a platform string. Accessors
 * are plain reads and writes with no validation, and the flags may be null until set.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class FeatureFlagData extends RealmObject {
    private FeatureFlags flags;
    private String id;
    private String platform;

    public FeatureFlags getFlags() {
        return flags;
    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    public void setFlags(FeatureFlags flags) {
        this.flags = flags;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
