/*
 * Serves a RecyclerView from a list that callers supply; subclasses create and bind the rows.
 */
package com.tellatro.under30.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list. setItems keeps the list it is given, so a live query result
 * stays live; clear drops it without emptying it.
 */
public abstract class ListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IAdapter<T> {

    private List<T> items = new ArrayList<>();

    @Override
    public void setItems(List<T> items) {
        // The list passed in is kept as is, not copied, and nothing is notified; the caller must
        // call the notify methods itself.
        this.items = items;
    }

    @Override
    public List<T> getItems() {
        return items;
    }

    @Override
    public T getItem(int position) {
        // A position outside the list makes the list's get throw.
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void clear() {
        // A new list replaces the old one, so a list given earlier through setItems keeps its
        // contents.
        this.items = new ArrayList<>();
    }
}
