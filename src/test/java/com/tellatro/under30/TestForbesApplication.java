package com.tellatro.under30;

import com.tellatro.under30.utils.realm.RealmUtils;

import java.lang.reflect.Field;

/**
 * The app's Application for tests: Robolectric makes one per test in the same process, and
 * Picasso's process-wide instance can be set only once.
 */
public class TestForbesApplication extends ForbesApplication {
    @Override
    public void initPicasso() {
        try {
            super.initPicasso();
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test's application
        }
    }

    /**
     * RealmUtils keeps the Realm of the application that first loaded it, as in the one
     * application of a real process; each test's application gets its own.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field realmUtils = RealmUtils.class.getDeclaredField("realmUtils");
            realmUtils.setAccessible(true);
            realmUtils.set(null, new RealmUtils());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
