/*
 * Per-class hook mapping one saved object to the objects that should each be merged with stored
 * data.
 */
package com.tellatro.under30.utils.realm;

import io.realm.RealmObject;

import java.util.List;

public interface RealmUpdateStrategy<T extends RealmObject> {
    public Class getUpdateStrategyClass();
    public List<? extends RealmObject> update(T updateObject);
}
