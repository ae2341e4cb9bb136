// Stand-in for Realm 0.83's io.realm.exceptions.RealmException: thrown when the in-memory Realm
// can't copy a model object.
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
