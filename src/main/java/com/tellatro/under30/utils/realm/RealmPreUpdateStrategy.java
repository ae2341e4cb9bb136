/*
 * Per-class hook run on each incoming object before merging, plus field names the merge skips.
 */
package com.tellatro.under30.utils.realm;

import io.realm.RealmObject;

public interface RealmPreUpdateStrategy<T extends RealmObject> {
    public Class getUpdateClass();
    public String[] getIgnoreFields();
    public void preUpdate(T updateObject);
}
