/*
 * Stand-in for Realm 0.83's io.realm.RealmList: a list of model objects. Once its owner is stored
 * it belongs to the Realm: objects added to it are copied into the Realm, and objects removed
 * from the Realm drop out of it.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

public class RealmList<E extends RealmObject> extends AbstractList<E> {

    final List<E> items = new ArrayList<>();
    // The Realm that holds the list's owner; null while the list is unmanaged.
    transient Realm realm;

    public RealmList() {
    }

    private List<E> live() {
        if (realm != null) {
            for (Iterator<E> it = items.iterator(); it.hasNext(); ) {
                if (it.next().realm == null) {
                    it.remove();
                }
            }
        }
        return items;
    }

    private E stored(E object) {
        if (realm == null) {
            return object;
        }
        realm.checkInTransaction();
        return realm.copy(object, new IdentityHashMap<Object, Object>());
    }

    @Override
    public E get(int location) {
        return live().get(location);
    }

    @Override
    public int size() {
        return live().size();
    }

    @Override
    public void add(int location, E object) {
        live().add(location, stored(object));
        modCount++;
    }

    @Override
    public E set(int location, E object) {
        return live().set(location, stored(object));
    }

    @Override
    public E remove(int location) {
        modCount++;
        return live().remove(location);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(this);
    }
}
