/*
 * Checks that the place autocomplete adapter offers nothing while its Google API client is
 * unconnected. After connecting, the same text yields one city suggestion, and a picked suggestion
 * converts back to its plain full text. The filter helper starts the adapter's asynchronous filter
 * and returns only after the listener reports that results were published. This lets each count
 * assertion read finished results rather than a filter still running.
 */
package com.tellatro.under30.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Places;
import com.tellatro.under30.TestApp;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceAutocompleteAdapterTest {

    @Test
    public void suggestsPlacesForTheTypedTextOnlyWhileTheClientIsConnected() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleApiClient client = new GoogleApiClient.Builder(activity).addApi(Places.GEO_DATA_API).build();
        // The client is built with the Places geo data API but not yet connected. The cities-only
        // type filter is why the single expected suggestion is a city.
        PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(activity, client, null,
                new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build());

        // While the client is unconnected, the finished filter publishes no suggestions.
        filter(adapter, "aus");
        assertEquals(0, adapter.getCount());

        client.connect();
        filter(adapter, "aus");
        assertEquals(1, adapter.getCount());
        // The bold style is only a span on the text, so toString shows the same words as the plain
        // conversion below.
        assertEquals("Austin, TX, USA", adapter.getItem(0).getFullText(PlaceAutocompleteAdapter.STYLE_BOLD).toString());
        // A picked suggestion goes into the text field as its plain text.
        assertEquals("Austin, TX, USA", adapter.getFilter().convertResultToString(adapter.getItem(0)).toString());
    }

    private static void filter(PlaceAutocompleteAdapter adapter, String text) throws Exception {
        // One count is enough because a single filter run reports completion once. The latch
        // reaching zero is what the polling below waits for.
        final CountDownLatch published = new CountDownLatch(1);
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                published.countDown();
            }
        });
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return published.getCount() == 0;
            }
        });
    }
}
