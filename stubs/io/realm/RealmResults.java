// Stand-in for Realm 0.83's io.realm.RealmResults: the live result of a RealmQuery. Every read runs
// the query again, so it shows the Realm as it is now; sort() orders it in place from then on, and
// clear() removes its objects from the Realm.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private String[] sortFields = {};
    private boolean[] sortAscending = {};

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private List<E> items() {
        List<E> items = query.matching();
        Collections.sort(items, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E first, E second) {
                for (int i = 0; i < sortFields.length; i++) {
                    Comparable<Object> a = (Comparable<Object>) RealmQuery.values(first, sortFields[i]).get(0);
                    Comparable<Object> b = (Comparable<Object>) RealmQuery.values(second, sortFields[i]).get(0);
                    // null sorts first
                    int order = a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b);
                    if (order != 0) {
                        return sortAscending[i] ? order : -order;
                    }
                }
                return 0;
            }
        });
        return items;
    }

    @Override
    public E get(int location) {
        return items().get(location);
    }

    @Override
    public int size() {
        return items().size();
    }

    // Iterates over the objects found when it starts, so the loop may remove them.
    @Override
    public Iterator<E> iterator() {
        // Realm's own iterator throws ConcurrentModificationException when the Realm changes
        // during the loop. This snapshot never does.
        return items().iterator();
    }

    @Override
    public void clear() {
        List<E> items = items();
        if (!items.isEmpty()) {
            items.get(0).realm.remove(items);
        }
    }

    public void sort(String fieldName) {
        sort(fieldName, true);
    }

    public void sort(String fieldName, boolean sortAscending) {
        this.sortFields = new String[] { fieldName };
        this.sortAscending = new boolean[] { sortAscending };
    }

    public void sort(String fieldName1, boolean sortAscending1, String fieldName2, boolean sortAscending2) {
        this.sortFields = new String[] { fieldName1, fieldName2 };
        this.sortAscending = new boolean[] { sortAscending1, sortAscending2 };
    }
}
