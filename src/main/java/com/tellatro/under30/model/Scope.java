/*
 * Public fields only: field names, an include value typed by T, and order and relation strings.
 */
package com.tellatro.under30.model;

public class Scope<T> {
    public String[] fields;
    public T include;
    public String order;
    public String relation;
}
