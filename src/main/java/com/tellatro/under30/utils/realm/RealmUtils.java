/*
 * Saves batches of Realm objects and, before writing, merges each one with the stored record of
 * the same id so blank or flagged fields keep stored values. save opens a transaction, looks up
 * strategies for the first element's class, runs the pre-update hook on every object and hands the
 * strategy's chosen objects to update, then writes the batch. update finds the stored record by
 * its String id and lets that class's RealmClassComparison copy stored values into the incoming
 * object. All strategy maps and comparisons live in one static instance that RealmSetup fills.
 */
package com.tellatro.under30.utils.realm;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.utils.realm.RealmClassComparison.RealmFieldStrategy;

import io.realm.Realm;
import io.realm.RealmObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/***
 *
 * RealmUtils:
 *
 * This class is responsible for managing data updates between (new) api data and local data
 *
 */
public class RealmUtils {

    /**
     * Built eagerly when the class loads, so ForbesApplication.getRealm() is called at that moment
     * and that Realm is kept in the field.
     */
    private static RealmUtils realmUtils = new RealmUtils();
    private Realm realm;

    /**
     * Keyed by the containing object's class, holding only the last getter found for that class.
     */
    private HashMap<Class, Method> cachedGetter;
    private HashMap<Class, RealmPreUpdateStrategy> preUpdateStrategies;
    private HashMap<Class, RealmUpdateStrategy> updateStrategies;
    /**
     * One comparison per model class, created by whichever of diffObjects, addFieldStrategy or
     * addPreUpdateStrategy comes first, so rules and ignore lists pile up on the same instance.
     */
    private HashMap<Class, RealmClassComparison> classComparison;

    public RealmUtils() {
        this.realm = ForbesApplication.getRealm();
        this.cachedGetter = new HashMap<>();
        this.preUpdateStrategies = new HashMap<>();
        this.updateStrategies = new HashMap<>();
        this.classComparison = new HashMap<>();
    }

    private void diffObjects(Class clazz, RealmObject oldData, RealmObject newData)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {

        RealmClassComparison classComparison = this.classComparison.get(clazz);
        if(classComparison == null) {
            classComparison = new RealmClassComparison();
            this.classComparison.put(clazz, classComparison);
        }

        classComparison.compareObjects(oldData, newData);

    }

    public static RealmUtils get() {
        return realmUtils;
    }

    /**
     * Tries the cached getter, then a field scan; any reflection failure yields null, which the
     * caller reads as nothing to update.
     */
    private <T extends RealmObject> RealmObject getGetterResult(RealmObject mergeObject, Class clazz) {
        RealmObject dbData = null;

        try {
            dbData = getMergeFieldObjectCached(mergeObject, clazz);
            if (dbData == null)
                dbData = getMergeFieldObject(mergeObject, clazz);

        } catch (NoSuchMethodException | InvocationTargetException
                | IllegalAccessException e) {
            dbData = null;
        }


        return dbData;
    }

    @SuppressWarnings("unchecked")
    private <T extends RealmObject> T getMergeFieldObject(
            RealmObject mergeObject, Class clazz)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {

        T dbData = null;

        // The first declared field whose type equals clazz exactly is used; fields typed as a
        // subclass don't match.
        Field[] fields = mergeObject.getClass().getDeclaredFields();

        for (Field field : fields) {
            if (field.getType().equals(clazz)) {

                // we found the merge object
                String getterName = MethodUtils
                        .getGetterName(field.getName());

                Method getter = mergeObject.getClass()
                        .getDeclaredMethod(getterName);

                // Since the key is the containing class, a later lookup for another clazz on that
                // class misses the cache check, rescans and replaces this entry.
                cachedGetter.put(mergeObject.getClass(), getter);

                dbData = (T) getter.invoke(mergeObject);
                break;
            }
        }

        return dbData;
    }

    @SuppressWarnings("unchecked")
    private <T extends RealmObject> T getMergeFieldObjectCached(
            RealmObject mergeObject, Class clazz)
            throws IllegalAccessException, InvocationTargetException {

        T dbData = null;

        Method cached = cachedGetter.get(mergeObject.getClass());
        // The return-type check keeps a getter cached for a different target class from being
        // used; a cached getter returning null also falls through to a rescan.
        if (cached != null && cached.getReturnType().equals(clazz)) {
            dbData = (T) cached.invoke(mergeObject);
        }

        return dbData;
    }

    /**
     * The hook runs before the strategy picks objects, so the merge sees normalized values such as
     * User names; update runs the same class's hook once more on each returned object.
     */
    private <E extends RealmObject> void updateWithStrategy(
            RealmPreUpdateStrategy<E> preUpdate,
            RealmUpdateStrategy<E> updateStrategy, Iterator<E> objectsIterator) {
        while (objectsIterator.hasNext()) {
            E obj = objectsIterator.next();
            if(preUpdate!=null) preUpdate.preUpdate(obj);
            if(updateStrategy!=null) update(updateStrategy.update(obj));
        }
    }

    /**
     * Both branches leave one comparison per class holding the strategy under its field name; a
     * later strategy for the same field replaces the earlier one.
     */
    public void addFieldStrategy(RealmFieldStrategy fieldStrategy) {
        Class strategyClass = fieldStrategy.getUpdateClass();

        if(classComparison.get(strategyClass) == null) {
            RealmClassComparison rcc = new RealmClassComparison();
            rcc.addFieldStrategy(fieldStrategy);
            classComparison.put(strategyClass, rcc);
        } else if(classComparison.get(strategyClass) != null) {
            classComparison.get(strategyClass)
                    .addFieldStrategy(fieldStrategy);
        }
    }

    /**
     * Replaces any earlier pre-update strategy for the class, but ignore fields are only added, so
     * those of a replaced strategy stay ignored.
     */
    public void addPreUpdateStrategy(RealmPreUpdateStrategy preUpdate) {
        Class strategyClass = preUpdate.getUpdateClass();
        preUpdateStrategies.put(strategyClass, preUpdate);

        if(classComparison.get(strategyClass) == null) {
            RealmClassComparison rcc = new RealmClassComparison();
            classComparison.put(strategyClass, rcc);
        }
        classComparison.get(strategyClass).addIgnoreFields(preUpdate.getIgnoreFields());
    }

    /**
     * A later strategy for the same class replaces the earlier one.
     */
    public void addUpdateStrategy(RealmUpdateStrategy updateStrategy) {
        Class strategyClass = updateStrategy.getUpdateStrategyClass();
        updateStrategies.put(strategyClass, updateStrategy);
    }

    /**
     * Strategies come from the class of the first element only, so all objects should share one
     * class. An empty iterable does nothing, not even the final copyToRealmOrUpdate(objects) call.
     */
    public <E extends RealmObject> void save(final Iterable<E> objects) {

        this.realm.executeTransaction(new Realm.Transaction() {

            @Override
            public void execute(Realm realm) {
                Iterator<E> objectsIterator = objects.iterator();
                if (objectsIterator.hasNext()) {
                    E object = objectsIterator.next();
                    // A fresh iterator, because the first one already consumed the element used
                    // for the class lookup.
                    Iterator<E> updateData = objects.iterator();
                    RealmUpdateStrategy updateStrategy = updateStrategies.get(object
                            .getClass());

                    RealmPreUpdateStrategy preUpdateStrategy = preUpdateStrategies.get(object
                            .getClass());

                    // Without an update strategy neither hook nor merge runs, even if a pre-update
                    // strategy exists, and objects are written as given.
                    if (updateStrategy != null) {
                        updateWithStrategy(preUpdateStrategy, updateStrategy, updateData);
                    }

                    // Writes the batch after the in-place merges, inside the transaction opened
                    // above.
                    realm.copyToRealmOrUpdate(objects);

                }

            }
        });

    }

    /**
     * The model class must declare getId returning a String; every failure is swallowed, leaving
     * the object unchanged or merged only up to the failing field.
     */
    public <T extends RealmObject> void update(RealmObject updateData) {
        RealmPreUpdateStrategy pre;
        Class objectClass = updateData.getClass();
        pre = preUpdateStrategies.get(objectClass);
        // The hook runs before the id lookup, so it applies even when no stored record exists.
        if(pre!=null) pre.preUpdate(updateData);

        RealmObject current;
        try {
            String id = null;
            Method getterIdNew = updateData.getClass()
                    .getDeclaredMethod("getId");

            id = (String) getterIdNew.invoke(updateData);
            // Queries through the instance's Realm rather than the realm passed into the
            // transaction; no match leaves current null and the object unmerged.
            current = this.realm
                    .where(updateData.getClass())
                    .equalTo("id", id)
                    .findFirst();

            if (current != null) {
                try {
                    // The runtime class is the comparison key, so rules registered for a model
                    // class apply only to objects of exactly that class.
                    diffObjects(objectClass, current, updateData);
                } catch (Throwable t) {
                }
            }

        } catch (NoSuchMethodException | InvocationTargetException
                | IllegalAccessException e) {
        } catch (Throwable t) {
        }
    }

    /**
     * Each element goes through update(RealmObject) with its own class's hook and comparison, so a
     * mixed list is handled element by element.
     */
    public <T extends RealmObject> void update(List<? extends RealmObject> updateData) {
        if (updateData.size() == 0) return;

        for (int i = 0; i < updateData.size(); i++) {
            update(updateData.get(i));
        }
    }

    /**
     * For each container, finds its field of type clazz and merges that nested object; containers
     * without such a field, or where it is null, are skipped.
     */
    public <T extends RealmObject> void update(List<? extends RealmObject> mergeData,
                                      Class<T> clazz) {
        if (mergeData.size() == 0) return;

        for (int i = 0; i < mergeData.size(); i++) {
            T updObj = (T) getGetterResult(mergeData.get(i), clazz);
            if (updObj == null) {
                continue; // we dont have the object, no update required
            }

            update(updObj);
        }
    }
}
