// Stand-in for Google Places (com.google.android.gms.location.places). Its Geo Data API predicts
// from the small list of places below: a place is suggested when a word of it starts with the
// typed text (any case) and its type passes the filter. The client must be connected.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Places {

    public static final Api GEO_DATA_API = new Api();

    private static final int CITY = AutocompleteFilter.TYPE_FILTER_CITIES;
    private static final int REGION = AutocompleteFilter.TYPE_FILTER_REGIONS;
    private static final int ESTABLISHMENT = AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT;

    private static final Object[][] PLACES = {
            {"Austin, TX, USA", CITY},
            {"Boston, MA, USA", CITY},
            {"Chicago, IL, USA", CITY},
            {"Los Angeles, CA, USA", CITY},
            {"New York, NY, USA", CITY},
            {"San Francisco, CA, USA", CITY},
            {"Seattle, WA, USA", CITY},
            {"Toronto, ON, Canada", CITY},
            {"London, UK", CITY},
            {"Paris, France", CITY},
            {"Berlin, Germany", CITY},
            {"Tokyo, Japan", CITY},
            {"Texas, USA", REGION},
            {"California, USA", REGION},
            {"Ontario, Canada", REGION},
            {"Madison Square Garden, New York, NY, USA", ESTABLISHMENT},
            {"Austin Convention Center, Austin, TX, USA", ESTABLISHMENT},
    };

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                      LatLngBounds bounds, AutocompleteFilter filter) {
            final AutocompletePredictionBuffer buffer;
            if (client == null || !client.isConnected()) {
                buffer = new AutocompletePredictionBuffer(new Status(17, "client not connected"),
                        new ArrayList<AutocompletePrediction>());
            } else {
                buffer = new AutocompletePredictionBuffer(new Status(Status.SUCCESS, null), predict(query, filter));
            }
            return new PendingResult<AutocompletePredictionBuffer>() {
                @Override
                public AutocompletePredictionBuffer await(long time, TimeUnit units) {
                    return buffer;
                }
            };
        }
    };

    private static List<AutocompletePrediction> predict(String query, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        int type = filter == null ? AutocompleteFilter.TYPE_FILTER_NONE : filter.getTypeFilter();
        String typed = query == null ? "" : query.trim();
        if (typed.isEmpty()) {
            return predictions;
        }
        for (Object[] place : PLACES) {
            String text = (String) place[0];
            if (type != AutocompleteFilter.TYPE_FILTER_NONE && type != (Integer) place[1]) {
                continue;
            }
            for (int i = 0; i + typed.length() <= text.length(); i++) {
                boolean wordStart = i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1));
                if (wordStart && text.regionMatches(true, i, typed, 0, typed.length())) {
                    predictions.add(new AutocompletePrediction(text, i, i + typed.length()));
                    break;
                }
            }
        }
        return predictions;
    }
}
