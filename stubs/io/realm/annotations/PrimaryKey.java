// Stand-in for Realm 0.83's io.realm.annotations.PrimaryKey: marks the field that the in-memory
// Realm keys a model by, where that field is not named "id" or "_id".
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
