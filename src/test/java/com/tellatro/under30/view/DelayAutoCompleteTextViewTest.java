/*
 * Checks under Robolectric that DelayAutoCompleteTextView filters only after typing pauses:
 * performFiltering is overridden to record each request, and the main looper's clock is advanced
 * in two steps around the delay.
 */
package com.tellatro.under30.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DelayAutoCompleteTextViewTest {

    @Test
    public void filtersOnceTypingPauses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> filtered = new ArrayList<>();
        DelayAutoCompleteTextView view = new DelayAutoCompleteTextView(activity) {
            @Override
            protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
                // Records the current comma token, the text between the tokenizer's bounds.
                filtered.add(text.subSequence(start, end).toString());
            }
        };
        view.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"alpha"}));
        view.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // With threshold 1 even one character may filter, so the quiet first check comes from the
        // delay alone.
        view.setThreshold(1);
        activity.setContentView(view);

        view.setSelection(0);
        view.getText().append("a");
        view.getText().append("l");
        ShadowLooper.idleMainLooper(590, TimeUnit.MILLISECONDS);
        assertEquals(0, filtered.size());
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // 590 then 20 more ms is 610 ms; one call with "al" means the request from "a" never ran
        // alone.
        assertEquals(List.of("al"), filtered);
    }
}
