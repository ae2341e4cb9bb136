// Stand-in for Realm 0.83's io.realm.RealmObject: the base class of the models. Its one field is
// transient and declared here, so Gson and the app's reflection over a model's own fields skip it.
package io.realm;

import java.util.Collections;

public abstract class RealmObject {

    // The Realm that holds this object; null while it is unmanaged or once it is removed.
    transient Realm realm;

    public void removeFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Only an object held by a Realm can be removed");
        }
        realm.remove(Collections.singletonList(this));
    }

    public boolean isValid() {
        return realm != null;
    }
}
