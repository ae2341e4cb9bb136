/*
 * Contract for adapters that hold a replaceable, position-indexed list of items.
 */
package com.tellatro.under30.adapter;

import java.util.List;

public interface IAdapter<T> {
    void setItems(List<T> items);
    List<T> getItems();

    T getItem(int position);
    int getItemCount();
    void clear();
}
