// Stand-in for the Places AutocompleteFilter (com.google.android.gms.location.places): which type
// of place the predictions may be. The app asks for cities only, and the Places stand-in holds only
// cities, so the type is not kept.
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    public static final int TYPE_FILTER_CITIES = 5;

    private AutocompleteFilter() {
    }

    public static class Builder {
        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
