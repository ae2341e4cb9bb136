/*
 * Builds JavaBean-style accessor names from field names and finds declared methods by reflection,
 * for the Realm merge code that copies values between two objects of one class.
 */
package com.tellatro.under30.utils.realm;

import java.lang.reflect.Method;
import java.util.Locale;

public class MethodUtils {

    public static String getGetterName(String fieldName) {
        return getAccessorName("get", fieldName);
    }

    /**
     * getDeclaredMethod sees only methods declared on clazz itself, not inherited ones, and throws
     * NoSuchMethodException unless name and exact parameter types match.
     */
    public static Method getSetterMethod(String methodName, Class clazz, Class... params) throws NoSuchMethodException {
        return clazz.getDeclaredMethod(methodName, params);
    }

    public static String getSetterName(String fieldName) {
        return getAccessorName("set", fieldName);
    }

    /**
     * Only the first character is upper-cased, with Locale.ROOT, so prefix "get" and field
     * "userName" give "getUserName"; an empty fieldName throws StringIndexOutOfBoundsException.
     */
    public static String getAccessorName(String prefix, String fieldName) {
        String propertyName = fieldName.substring(0, 1).toUpperCase(Locale.ROOT)
                + fieldName.substring(1);

        return prefix + propertyName;
    }
}
