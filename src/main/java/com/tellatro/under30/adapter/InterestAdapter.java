/*
 * Backs an auto-complete field with interests, matching typed text as a case-insensitive name
 * prefix. Filtering searches the cache itemsAll. For queries of three or more characters that
 * nothing cached matches, it refills the cache through the client's tag service; for shorter
 * queries it clears the cache. Published matches replace the displayed list in place. The type
 * passed to the constructor is only stored and returned by getSerial.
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
import com.tellatro.under30.model.Interest;

import java.util.ArrayList;

public class InterestAdapter extends ArrayAdapter<Interest> {


    /**
     * items is the displayed list, the same one passed to super, so clear and add change it.
     * itemsAll is the search cache. suggestions is the list of the latest filtering run.
     */
    private ArrayList<Interest> items;
    private ArrayList<Interest> itemsAll;
    private ArrayList<Interest> suggestions;
    private int viewResourceId;
    private int serial;

    @SuppressWarnings("unchecked")
    public InterestAdapter(Context context, int textViewResourceId, ArrayList<Interest> items, int type) {
        super(context, textViewResourceId, items);
        this.items = items;
        // This is a shallow copy, so clear() on the displayed list during publishing leaves the
        // search cache intact.
        this.itemsAll = (ArrayList<Interest>) items.clone();
        this.suggestions = new ArrayList<>();
        this.viewResourceId = textViewResourceId;
        this.serial = type;
    }

    /**
     * Returns true at the first cached name that starts with the constraint, ignoring case; for
     * example, with a cache of Music and Design, "mus" gives true and "art" gives false.
     */
    private boolean itemExists(CharSequence constraint) {
        boolean result = false;
        for (int i = 0; i < itemsAll.size(); i++) {
            if (itemsAll.get(i).getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(viewResourceId, null);
        }
        Interest interest = items.get(position);

        if (interest != null) {
            TextView lblName = (TextView) v.findViewById(R.id.user_full_name);
            ImageView userPic = (ImageView) v.findViewById(R.id.user_picture);
            // The row layout's picture is hidden on every bind, including rows that are reused.
            userPic.setVisibility(View.GONE);

            if (lblName != null) {
                lblName.setText(interest.getName());
            }

            lblName.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));
        }
        return v;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    @Override
    public Interest getItem(int position) {
        // Reads items directly, so positions follow the last published match list.
        return items.get(position);
    }

    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((Interest) resultValue).getName();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread, so a tag service fetch here stays off the main
            // thread. A null constraint yields empty results; "de" empties the cache and so
            // matches nothing; "des" searches the cache or the fetched list.
            if (constraint != null) {
                String query = constraint.toString();
                if (query.length() >= 3) {
                    // Fetch from the server only when no cached interest matches the query
                    if (itemsAll.size() == 0 || (itemsAll.size() > 0 && !itemExists(constraint)))
                        itemsAll = (ArrayList<Interest>) ForbesApplication.getClient().getTagService().interests(query, "interest");
                } else
                    itemsAll.clear();

                return getResults(constraint);
            } else {
                return new FilterResults();
            }
        }

        // Each run fills a new suggestions list, so a later filtering run leaves a result already
        // handed out alone.
        private FilterResults getResults(CharSequence constraint) {

            suggestions = new ArrayList<>();
            // For example, a cache of Design, Desserts and Music with "DES" keeps Design and
            // Desserts.
            for (Interest interest : itemsAll) {
                if (interest.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                    suggestions.add(interest);
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = suggestions;
            filterResults.count = suggestions.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Interest> filteredList = (ArrayList<Interest>) results.values;
            // With zero matches nothing is replaced, so the interests shown before stay on screen.
            if (results != null && results.count > 0) {
                clear();
                for (Interest interest : filteredList) {
                    add(interest);
                }
                notifyDataSetChanged();
            }
        }
    };

    public int getSerial() {
        return serial;
    }
}
