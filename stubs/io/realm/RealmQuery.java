// Stand-in for Realm 0.83's io.realm.RealmQuery: conditions on the objects of one class in a
// Realm, or of one RealmList. A field name may be a path through links and lists ("user.id",
// "_tags.text"); through a list, a condition holds when it holds for any element. Conditions are
// joined by "and"; or() starts another alternative, and "and" binds tighter than "or";
// beginGroup() and endGroup() enclose conditions that hold together as one.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E extends RealmObject> {

    private interface Test {
        boolean holds(Object value);
    }

    private static final class Condition {
        final String path;
        final Test test;

        Condition(String path, Test test) {
            this.path = path;
            this.test = test;
        }
    }

    private final List<? extends RealmObject> source;
    private final List<List<Condition>> alternatives = new ArrayList<>();
    private final List<RealmQuery<E>> groups = new ArrayList<>();

    RealmQuery(List<? extends RealmObject> source) {
        this.source = source;
        alternatives.add(new ArrayList<Condition>());
    }

    // The innermost open group, or this query.
    private RealmQuery<E> target() {
        return groups.isEmpty() ? this : groups.get(groups.size() - 1);
    }

    /**
     * Field names are checked only when the query runs, so a wrong name never throws on an empty
     * source. Realm checks each name when the condition is added and throws
     * IllegalArgumentException.
     */
    private RealmQuery<E> add(String path, Test test) {
        List<List<Condition>> open = target().alternatives;
        open.get(open.size() - 1).add(new Condition(path, test));
        return this;
    }

    private RealmQuery<E> equal(String fieldName, final Object expected) {
        return add(fieldName, new Test() {
            @Override
            public boolean holds(Object value) {
                return expected == null ? value == null : expected.equals(value);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, final String value) {
        return add(fieldName, new Test() {
            @Override
            public boolean holds(Object fieldValue) {
                return value == null ? fieldValue != null : !value.equals(fieldValue);
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, true);
    }

    /**
     * With caseSensitive false, this folds the case of all Unicode text. Realm folds case only for
     * Latin-1 characters.
     */
    public RealmQuery<E> contains(String fieldName, final String value, final boolean caseSensitive) {
        return add(fieldName, new Test() {
            @Override
            public boolean holds(Object fieldValue) {
                if (!(fieldValue instanceof String)) {
                    return false;
                }
                String text = (String) fieldValue;
                return caseSensitive ? text.contains(value)
                        : text.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
        });
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, new Test() {
            @Override
            public boolean holds(Object value) {
                return value != null;
            }
        });
    }

    /**
     * An or() with no condition after it leaves an empty alternative, and every object meets that
     * alternative here. Realm rejects such a query.
     */
    public RealmQuery<E> or() {
        target().alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.add(new RealmQuery<E>(source));
        return this;
    }

    public RealmQuery<E> endGroup() {
        final RealmQuery<E> group = groups.remove(groups.size() - 1);
        return add(null, new Test() {
            @Override
            public boolean holds(Object object) {
                return group.matches((RealmObject) object);
            }
        });
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(this);
    }

    public RealmResults<E> findAllSorted(String fieldName, boolean sortAscending) {
        RealmResults<E> results = findAll();
        results.sort(fieldName, sortAscending);
        return results;
    }

    public E findFirst() {
        List<E> found = matching();
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    List<E> matching() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : source) {
            if (matches(object)) {
                found.add((E) object);
            }
        }
        return found;
    }

    private boolean matches(RealmObject object) {
        for (List<Condition> conditions : alternatives) {
            if (holdAll(object, conditions)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holdAll(RealmObject object, List<Condition> conditions) {
        for (Condition condition : conditions) {
            boolean held = false;
            for (Object value : values(object, condition.path)) {
                held = held || condition.test.holds(value);
            }
            if (!held) {
                return false;
            }
        }
        return true;
    }

    // The values at path in object: one per element where the path passes a list, none past a
    // null link; a group's null path stands for the object itself.
    static List<Object> values(Object object, String path) {
        if (path == null) {
            return Collections.singletonList(object);
        }
        int dot = path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);
        Field field = Realm.field(object.getClass(), name);
        if (field == null) {
            throw new IllegalArgumentException("Field '" + name + "' does not exist in " + object.getClass().getSimpleName());
        }
        Object value;
        try {
            value = field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (dot < 0) {
            return Collections.singletonList(value);
        }
        List<Object> values = new ArrayList<>();
        if (value instanceof RealmList) {
            for (Object element : (RealmList<?>) value) {
                values.addAll(values(element, path.substring(dot + 1)));
            }
        } else if (value != null) {
            values.addAll(values(value, path.substring(dot + 1)));
        }
        return values;
    }
}
