package com.tellatro.under30.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Places;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceAutocompleteAdapterTest {

    @Test
    public void suggestsPlacesForTheTypedTextOnlyWhileTheClientIsConnected() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleApiClient client = new GoogleApiClient.Builder(activity).addApi(Places.GEO_DATA_API).build();
        PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(activity, client, null,
                new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build());

        filter(adapter, "aus");
        assertEquals(0, adapter.getCount());

        client.connect();
        filter(adapter, "aus");
        assertEquals(1, adapter.getCount());
        assertEquals("Austin, TX, USA", adapter.getItem(0).getFullText(PlaceAutocompleteAdapter.STYLE_BOLD).toString());
        // A picked suggestion goes into the text field as its plain text.
        assertEquals("Austin, TX, USA", adapter.getFilter().convertResultToString(adapter.getItem(0)).toString());
    }

    private static void filter(PlaceAutocompleteAdapter adapter, String text) throws InterruptedException {
        final CountDownLatch published = new CountDownLatch(1);
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                published.countDown();
            }
        });
        for (int i = 0; i < 500 && published.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, published.getCount());
    }
}
