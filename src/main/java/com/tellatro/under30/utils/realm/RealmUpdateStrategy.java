package com.tellatro.under30.utils.realm;

import io.realm.ap;

import java.util.List;

/**
 * Maps one saved object to the objects that are then merged with their stored copies.
 */
public interface RealmUpdateStrategy<T extends ap> {
    public Class getUpdateStrategyClass();
    public List<? extends ap> update(T updateObject);
}
