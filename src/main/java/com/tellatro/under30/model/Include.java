/*
 * Generic holder for one include entry: a relation name, an order string and a typed Scope.
 */
package com.tellatro.under30.model;

public class Include<T> {
    public String order;
    public String relation;
    public Scope<T> scope;
}
