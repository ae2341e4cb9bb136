/*
 * Merges a freshly received object with the stored copy of the same record by walking the new
 * object's declared fields and deciding, field by field, whether to overwrite the new value with
 * the stored one. A default rule keeps stored data when the new value is null or an empty string;
 * a per-field strategy registered under the field's name replaces that rule, and ignored field
 * names are skipped.
 */
package com.tellatro.under30.utils.realm;

import io.realm.RealmObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class RealmClassComparison {

    private HashSet<String> ignoreFields = new HashSet<>();
    private HashMap<String, RealmFieldStrategy> specialFields = new HashMap<>();

    /**
     * True only for null or an empty string: a false Boolean fails the outer test, and a true
     * Boolean or any other value fails the inner one, so booleans never take stored data here.
     */
    private boolean shouldTakeRealmData(Object fieldValue) {
        boolean ret = false;

        if(!(fieldValue instanceof Boolean) || (Boolean)fieldValue) {
            if (fieldValue == null
                    || (fieldValue instanceof String && ((String) fieldValue).isEmpty())) {
            ret = true;
            }
        }

        return ret;
    }

    public void addFieldStrategy(RealmFieldStrategy fieldStrategy) {
        specialFields.put(fieldStrategy.getFieldName(), fieldStrategy);
    }

    public void addIgnoreFields(String[] fields) {
        ignoreFields.addAll(Arrays.asList(fields));
    }

    /**
     * Each non-ignored declared field needs a no-arg getter on both classes and a setter on
     * newObj, or NoSuchMethodException stops the loop with earlier fields already overwritten.
     */
    public void compareObjects(RealmObject oldObj, RealmObject newObj) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Field[] fields = newObj.getClass().getDeclaredFields();
        HashSet<String> fieldExceptions = ignoreFields;

        for(int i=0; i < fields.length; i++) {
            String fieldName = fields[i].getName();
            RealmFieldStrategy fieldStrategy = null;

            if(fieldExceptions.contains(fieldName)) continue;
            if(specialFields.containsKey(fieldName)) fieldStrategy = specialFields.get(fieldName);


            String getterName = MethodUtils.getGetterName(fieldName);
            String setterName = MethodUtils.getSetterName(fieldName);

            Method getterOld = oldObj.getClass().getDeclaredMethod(getterName);
            Method getterNew = newObj.getClass().getDeclaredMethod(getterName);
            // The setter's parameter type must equal the getter's return type exactly, so a getter
            // returning boolean needs a setter taking boolean, not Boolean.
            Method setter = MethodUtils.getSetterMethod(setterName, newObj.getClass(), getterNew.getReturnType());

            Object oldValue = getterOld.invoke(oldObj);
            Object newValue = getterNew.invoke(newObj);


            boolean takeOldData;
            if(fieldStrategy == null) takeOldData = shouldTakeRealmData(newValue);
            else takeOldData = fieldStrategy.shouldTakeRealmData(newValue, oldValue);

            if (takeOldData) {
                // Only newObj is changed, in place; oldObj is just read.
                setter.invoke(newObj, oldValue);
            }
        }

    }

    /**
     * Overrides the default rule for one named field; RealmUtils uses getUpdateClass to pick which
     * class's comparison receives it.
     */
    public interface RealmFieldStrategy {
        public Class getUpdateClass();
        public String getFieldName();
        public boolean shouldTakeRealmData(Object fromApi, Object fromDb);

    }
}
