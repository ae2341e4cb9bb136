/*
 * Realm-persisted splash screen whose only content is its Media.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class SplashScreen extends RealmObject {
    private Media _media;

    public Media get_media() {
        return this._media;
    }
}
