package com.tellatro.under30.utils.realm;

import io.realm.ap;

/**
 * Runs on each incoming object before merging. getIgnoreFields names fields that are never copied
 * back from stored data.
 */
public interface RealmPreUpdateStrategy<T extends ap> {
    public Class getUpdateClass();
    public String[] getIgnoreFields();
    public void preUpdate(T updateObject);
}
