/*
 * Shows the activity_event_feed_fragment layout under a toolbar that acts as the action bar. The
 * toolbar's up arrow closes the screen.
 */
package com.tellatro.under30.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.tellatro.under30.R;

public class EventFeedActivity extends AppCompatActivity {
    public static final String UNDER_30 = "under30";
    private ActionMenuView amvMenu;
    public static final String EVENT_NAME = "event_name";
    public static final String EVENT_TYPE = "event_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_feed_fragment);

        // The layout must hold a Toolbar with id tToolbar: the cast fails for any other view type,
        // and if the id is missing the later getSupportActionBar call has nothing to return.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionHandled = true;
        // Only the home (up) item is handled here, by finishing. Every other item goes to the
        // superclass, and its answer is what the method returns.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isActionHandled = super.onOptionsItemSelected(item);
        }

        return isActionHandled;
    }
}
