/*
 * Feeds an AutoCompleteTextView with place predictions. The filter's performFiltering runs
 * getAutocomplete on a worker thread, which queries the Places Geo Data API through the given
 * client and blocks until the answer arrives. publishResults then swaps in the list on the UI
 * thread, and getCount, getItem and getView all read that list. A missing or unconnected client,
 * or a failed query, leaves the dropdown empty.
 */
package com.tellatro.under30.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Suggests places for the text typed into an AutoCompleteTextView, from the Places Geo Data API
 * through the given client, limited by the filter (and biased to bounds when given). Each row shows
 * a prediction's full text with the typed part in bold.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> {

    private static final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();

    /**
     * Passed to getFullText, which applies it to the parts of the text that match what was typed.
     */
    public static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private final GoogleApiClient mGoogleApiClient;
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;
    /**
     * Replaced whole by publishResults, never changed in place; read by the adapter methods on the
     * UI thread.
     */
    private List<AutocompletePrediction> mResultList = new ArrayList<>();

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds,
                                    AutocompleteFilter filter) {
        // No list is given to the base class; getCount and getItem read mResultList instead.
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class binds text1 first, and the line below then replaces it with the styled
        // full text.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getFullText(STYLE_BOLD));
        return row;
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread. A null constraint, for example when the
                // field is cleared, gives empty results with count 0.
                FilterResults results = new FilterResults();
                List<AutocompletePrediction> predictions = constraint == null ? null : getAutocomplete(constraint);
                if (predictions != null) {
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Any count of 0, from no match, a null constraint or a failed query, empties the
                // list and invalidates it so the dropdown closes.
                if (results != null && results.count > 0) {
                    mResultList = (List<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    mResultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The chosen place's plain text goes into the field.
                if (resultValue instanceof AutocompletePrediction) {
                    // A null style gives the full text without any spans.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }
                return super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Runs on the filter's worker thread and waits up to 60 seconds for the answer. Returns null
     * when the client is missing or not connected, or the query fails.
     */
    private List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        // A missing or unconnected client is logged and gives null, which publishResults treats as
        // no results.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            Log.e(TAG, "Google API client is not connected for autocomplete query.");
            return null;
        }

        // Blocks the worker thread for up to 60 seconds while waiting for the answer.
        AutocompletePredictionBuffer autocompletePredictions = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await(60, TimeUnit.SECONDS);

        if (!autocompletePredictions.getStatus().isSuccess()) {
            Log.e(TAG, "Error getting autocomplete prediction API call: " + autocompletePredictions.getStatus());
            // The buffer is released on the failure path as well.
            autocompletePredictions.release();
            return null;
        }

        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (AutocompletePrediction prediction : autocompletePredictions) {
            // freeze copies each prediction so it stays usable after the buffer is released.
            predictions.add(prediction.freeze());
        }
        autocompletePredictions.release();
        return predictions;
    }
}
