/*
 * Shows the activity_hashtag layout with the hashtag text from the intent as the action bar title,
 * and closes when the up arrow is tapped.
 */
package com.tellatro.under30.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.tellatro.under30.R;

public class HashTagActivity extends AppCompatActivity {

    public static final String HASH_TAG_TEXT = "hash_tag_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hashtag);

        // A missing extra becomes "", which leaves the title and the up arrow unset.
        String hashTagText  = getIntent().hasExtra(HASH_TAG_TEXT) ? getIntent().getStringExtra(HASH_TAG_TEXT) : "";

        showActionBarTitle(hashTagText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen; every other item goes to the superclass, whose result is
        // returned.
        boolean isActionHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isActionHandled = super.onOptionsItemSelected(item);
        }

        return isActionHandled;
    }

    public void showActionBarTitle(String title) {
        // The up arrow is turned on only together with a non-empty title, and only when there is
        // an action bar to hold it.
        if (!TextUtils.isEmpty(title) && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }
    }

}
