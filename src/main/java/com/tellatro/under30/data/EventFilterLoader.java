/*
 * Hooks a button to the event category picker: the constructor enables the button, chooses summit
 * or general categories in EventsFilter, and sets a click listener. Each click switches the button
 * to the expanded caret, shows a DialogSpinner anchored on it with the current EventsFilter
 * categories, and sends the chosen filter over the bus.
 */
package com.tellatro.under30.data;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.tellatro.under30.R;
import com.tellatro.under30.adapter.EventsFilter;
import com.tellatro.under30.fragment.EventFeedFragment;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.DialogSpinner;

public class EventFilterLoader {

    private Button showEventCategories;
    private Activity activity;
    private boolean isUnder30Summit;

    public EventFilterLoader(Button btn, Activity act, boolean summit){
        showEventCategories = btn;
        activity = act;
        isUnder30Summit = summit;
        showEventCategories.setEnabled(true);
        loadCategories();
    }


    public static EventFilterLoader create(Button btn,Activity activity, boolean summit){
        return new EventFilterLoader(btn,activity,summit);
    }

    /**
     * The choice between the two category sets is made once, here. The list shown is read from
     * EventsFilter at each click, so it reflects whatever that static state holds at that time.
     */
    private void loadCategories() {
        if(isUnder30Summit){
            EventsFilter.setSummitMainCategories();
        }else {
            EventsFilter.setMainCategories();
        }
        showEventCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.setCompoundDrawable((Button) v, R.drawable.carat_expanded);
                DialogSpinner spinner = new DialogSpinner(activity, (Button)v) {
                    @Override
                    protected void sendEvent(int index) {
                        // The filter at the chosen position is wrapped in QueryStateEvents and
                        // passed to getBus().post.
                        EventsFilter.EventFilter filter = EventsFilter.getFilterByPosition(index);
                        getBus().post(new EventFeedFragment.QueryStateEvents(filter));
                    }
                };
                spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, EventsFilter.getCategories()));

                spinner.performClick();
            }
        });
    }

}
