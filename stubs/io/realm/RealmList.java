// Stand-in for Realm 0.83's io.realm.RealmList: a list of model objects. Once its owner is stored
// it belongs to the Realm: objects added to it are copied into the Realm, and objects removed
// from the Realm drop out of it (Realm.remove).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class RealmList<E extends RealmObject> extends AbstractList<E> {

    final List<E> items = new ArrayList<>();
    // The Realm that holds the list's owner; null while the list is unmanaged.
    transient Realm realm;

    public RealmList() {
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
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        items.add(location, stored(object));
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, stored(object));
    }

    @Override
    public E remove(int location) {
        return items.remove(location);
    }

    /**
     * This works on an unmanaged list too. Realm throws a RealmException from where() while the
     * list is unmanaged.
     */
    public RealmQuery<E> where() {
        return new RealmQuery<E>(this);
    }
}
