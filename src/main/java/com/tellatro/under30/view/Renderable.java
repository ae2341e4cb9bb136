/*
 * Views that can fill themselves from a value of type T.
 */
package com.tellatro.under30.view;

public interface Renderable<T> {

    public void render(T t);

}
