/*
 * Drives a type-ahead list of tags. The Filter fills the itemsAll pool from the server's tag
 * service (type "user") and keeps the tags whose text starts with the typed prefix, ignoring case.
 * publishResults then rewrites the adapter's displayed list with those matches. items is also the
 * list handed to the superclass, so the clear() and add() calls in publishResults change what
 * getItem and getView read. itemsAll is a separate pool that only filtering reads and replaces.
 */
package com.tellatro.under30.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.Tag;
import com.tellatro.under30.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter extends ArrayAdapter<Tag> {

    private int viewResourceId;
    private ArrayList<Tag> items;
    /**
     * Pool that filtering searches. It starts as a shallow copy, so clearing the displayed list
     * does not empty it. Later it is replaced by server results, or cleared for short input.
     */
    private ArrayList<Tag> itemsAll;
    private ArrayList<Tag> suggestions;

    public TagAdapter(Context context, int viewResourceId, ArrayList<Tag> items) {
        super(context, viewResourceId, items);
        this.items = items;
        itemsAll = (ArrayList<Tag>) items.clone();
        this.suggestions = new ArrayList<>();
        this.viewResourceId = viewResourceId;
    }


    private boolean itemExists(CharSequence charSequence){
        boolean doesItemExist = false;

        for(int i = 0; i < itemsAll.size(); i++){
            // Case-insensitive prefix test: with a cached tag "Android", typing "AN" returns true,
            // so no server request is made.
            if(itemsAll.get(i).getText().toLowerCase().startsWith(charSequence.toString().toLowerCase())){
                doesItemExist = true;
                break;
            }
        }

        return doesItemExist;
    }

    @Override
    public Tag getItem(int position) {
        return items.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, and only when there is no recycled row to reuse.
            v = vi.inflate(viewResourceId, null);
        }
        Tag tag = items.get(position);
        if (tag != null) {
            TextView cell = (TextView) v.findViewById(R.id.user_full_name);
            ImageView imgProfile = (ImageView) v.findViewById(R.id.user_picture);
            if (cell != null) {
                cell.setText(tag.getText());
            }

            // The row's picture comes from the image of the tag's context object.
            Utils.setImageCircular(tag.getContext().getImage(), imgProfile);

            cell.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));
        }
        return v;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            return ((Tag) resultValue).getText();
        }

        // Filter runs this on a worker thread and publishResults on the UI thread, so the blocking
        // tags() call below stays off the UI thread.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {

                // For "ab" with no cached tag starting with "ab", the pool is refetched for "ab"
                // and then filtered. A single character clears the pool, so getResults returns
                // count 0 and the shown list stays as it was.
                if (constraint.length() >= 2){
                    // fetch tags from the server when nothing cached matches the typed prefix
                    if(itemsAll.size() == 0 || (itemsAll.size() > 0 && !itemExists(constraint))){
                        List<Tag> filteredTags = ForbesApplication.getClient().getTagService().tags(constraint.toString(), "user");
                        itemsAll = (ArrayList<Tag>) filteredTags;
                    }
                    filterResults = getResults(constraint);
                } else{
                    itemsAll.clear();
                    filterResults = getResults(constraint);
                }


            }
            return filterResults;
        }

        public FilterResults getResults(CharSequence constraint) {
            // A new list on every call; it is the object that gets published.
            suggestions = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            for(Tag tag : itemsAll) {
                // The same case-insensitive prefix rule as itemExists, so a fetched pool is
                // narrowed to the exact typed prefix.
                if(tag.getText().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                    suggestions.add(tag);
                }
            }
            filterResults.values = suggestions;
            filterResults.count = suggestions.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Tag> filterList = (ArrayList<Tag>) results.values;
            // A zero count, from null or one-character input or no match, keeps the previous
            // suggestions on screen.
            if (results != null && results.count > 0) {
                clear();
                for (Tag tag : filterList) {
                    add(tag);
                }
                notifyDataSetChanged();
            }
        }
    };


}
