// Stand-in for Realm 0.83's io.realm.Realm: an in-memory object store. Each configuration has one
// store, shared by every instance in the process. Objects are copied in as plain model objects
// (with their linked objects and lists); a model's @PrimaryKey field (else "id", else "_id") is its
// key, so an object whose id is already stored updates that object instead of adding another.
package io.realm;

import io.realm.exceptions.RealmException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

public final class Realm {

    private static final Map<String, Store> STORES = new ConcurrentHashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;

    private static final class Store {
        final Map<Class<?>, List<RealmObject>> tables = new ConcurrentHashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();

        List<RealmObject> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new CopyOnWriteArrayList<RealmObject>());
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(Store store) {
        this.store = store;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        // Each call makes a new instance over the shared store that works from any thread, while
        // Realm keeps one instance per thread and throws when it is used from another.
        return new Realm(STORES.computeIfAbsent(defaultConfiguration.path, p -> new Store()));
    }

    // Every instance reads the one shared store, so it is always up to date.
    public void refresh() {
    }

    // No caller adds a change listener, so an instance never holds one.
    public void removeAllChangeListeners() {
    }

    // An instance holds no file or handle; the store itself stays for the process.
    public void close() {
    }

    // One writer at a time per store, as Realm's write lock; a thread can't nest transactions.
    public void beginTransaction() {
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed");
        }
        store.writeLock.lock();
    }

    public void commitTransaction() {
        checkInTransaction();
        store.writeLock.unlock();
    }

    // A failing transaction is ended and its exception passed on; its changes so far stay.
    public void executeTransaction(Transaction transaction) {
        // Realm instead cancels the transaction on failure, discarding its changes, before passing
        // the exception on.
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            store.writeLock.unlock();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(store.table(clazz));
    }

    public <E extends RealmObject> RealmResults<E> allObjects(Class<E> clazz) {
        return where(clazz).findAll();
    }

    public <E extends RealmObject> void clear(Class<E> clazz) {
        remove(new ArrayList<RealmObject>(store.table(clazz)));
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        // Same as copyToRealmOrUpdate here, while Realm's copyToRealm always adds a new object and
        // fails when its primary key is already stored.
        return copyToRealmOrUpdate(object);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // A class without a key is still copied here, as a new object, while Realm's
        // copyToRealmOrUpdate rejects classes that have no @PrimaryKey.
        checkInTransaction();
        return copy(object, new IdentityHashMap<Object, Object>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        Map<Object, Object> copies = new IdentityHashMap<>();
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copy(object, copies));
        }
        return stored;
    }

    void checkInTransaction() {
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Realm data can only be changed inside a transaction");
        }
    }

    // Removes the objects and every link and list entry that points at them.
    void remove(Collection<? extends RealmObject> objects) {
        checkInTransaction();
        Set<RealmObject> removed = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        removed.addAll(objects);
        Predicate<Object> isRemoved = removed::contains;
        for (RealmObject object : removed) {
            // Removed objects keep their field values and stay readable here, while Realm makes a
            // deleted object invalid so that reading it throws.
            object.realm = null;
        }
        try {
            for (List<RealmObject> table : store.tables.values()) {
                table.removeIf(isRemoved);
                for (RealmObject stored : table) {
                    for (Field field : fields(stored.getClass())) {
                        Object value = field.get(stored);
                        if (value instanceof RealmList) {
                            ((RealmList<?>) value).items.removeIf(isRemoved);
                        } else if (isRemoved.test(value)) {
                            field.set(stored, null);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the stored counterpart of object: object itself when this store holds it, else the
     * stored object with its id (non-null) or a new one, given object's field values. copies maps
     * each object already copied in this call to its counterpart, so shared and cyclic links are
     * copied once.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copy(E object, Map<Object, Object> copies) {
        if (object.realm != null && object.realm.store == store) {
            return object;
        }
        if (copies.containsKey(object)) {
            return (E) copies.get(object);
        }
        try {
            List<RealmObject> table = store.table(object.getClass());
            Field idField = primaryKey(object.getClass());
            Object id = idField == null ? null : idField.get(object);
            E target = null;
            for (RealmObject stored : table) {
                if (id != null && id.equals(idField.get(stored))) {
                    target = (E) stored;
                }
            }
            boolean added = target == null;
            if (added) {
                Constructor<? extends RealmObject> constructor = object.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                // The stored copy is a plain instance of the model class whose setters work
                // outside a transaction, while changing a Realm-managed object outside one throws.
                target = (E) constructor.newInstance();
                target.realm = this;
            }
            copies.put(object, target);
            for (Field field : fields(object.getClass())) {
                Object value = field.get(object);
                if (value instanceof RealmObject) {
                    value = copy((RealmObject) value, copies);
                } else if (value instanceof RealmList || field.getType() == RealmList.class) {
                    // A stored object's list is never null, as in Realm.
                    value = copyList(value == null ? new RealmList<RealmObject>() : (RealmList<?>) value, field.get(target), copies);
                }
                field.set(target, value);
            }
            if (added) {
                table.add(target);
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Can't copy " + object.getClass().getName() + " into the Realm", e);
        }
    }

    // The target's own list is refilled when it has one, so holders of that list see the change.
    @SuppressWarnings("unchecked")
    private RealmList<RealmObject> copyList(RealmList<?> list, Object targetList, Map<Object, Object> copies) {
        List<RealmObject> stored = new ArrayList<>();
        for (RealmObject element : list) {
            stored.add(copy(element, copies));
        }
        RealmList<RealmObject> result = targetList instanceof RealmList
                ? (RealmList<RealmObject>) targetList : new RealmList<RealmObject>();
        result.realm = this;
        result.items.clear();
        result.items.addAll(stored);
        return result;
    }

    // The instance fields of a model class and its superclasses below RealmObject.
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The field marked @PrimaryKey, else "id", else "_id", else none. */
    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                return field;
            }
        }
        Field id = field(clazz, "id");
        return id != null ? id : field(clazz, "_id");
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }
}
