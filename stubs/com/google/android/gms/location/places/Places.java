// Stand-in for Google Places (com.google.android.gms.location.places). Its Geo Data API predicts
// from the small list of cities below, the one type of place the app's filters ask for: a city is
// suggested when a word of it starts with the typed text (any case). The client must be connected.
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

    private static final String[] PLACES = {
            "Austin, TX, USA",
            "Boston, MA, USA",
            "Chicago, IL, USA",
            "Los Angeles, CA, USA",
            "New York, NY, USA",
            "San Francisco, CA, USA",
            "Seattle, WA, USA",
            "Toronto, ON, Canada",
            "London, UK",
            "Paris, France",
            "Berlin, Germany",
            "Tokyo, Japan",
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
                // The bounds and the filter are ignored, while Places biases results to the bounds
                // and restricts them by the filter.
                buffer = new AutocompletePredictionBuffer(new Status(Status.SUCCESS, null), predict(query));
            }
            return new PendingResult<AutocompletePredictionBuffer>() {
                @Override
                public AutocompletePredictionBuffer await(long time, TimeUnit units) {
                    // Answers at once and ignores the timeout, while Places' await blocks until
                    // the result arrives or the time runs out.
                    return buffer;
                }
            };
        }
    };

    private static List<AutocompletePrediction> predict(String query) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String typed = query == null ? "" : query.trim();
        if (typed.isEmpty()) {
            return predictions;
        }
        for (String text : PLACES) {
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
