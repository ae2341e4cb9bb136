/*
 * Lists the users who follow a given user, or whom that user follows. onCreate checks that both
 * intent extras are present, sets the title and label, builds a RecyclerView backed by a
 * UserAdapter, and calls fetch. fetch shows a progress dialog and asks the user service for the
 * list. Success fills the list and the count. Failure shows a dialog whose OK button closes the
 * screen. The activityDestroyed flag, set in onDestroy, makes any answer that arrives after the
 * screen is gone do nothing.
 */
package com.tellatro.under30.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.UserAdapter;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.Utils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FollowListActivity extends AppCompatActivity {

    /**
     * Intent extra keys; both must be present or onCreate logs an error and finishes without
     * fetching.
     */
    public static final String USER_ID = "userId";
    public static final String FOLLOW_TYPE = "followType";

    private TextView label;
    private TextView count;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private UserAdapter adapter;

    private ProgressDialog progressDialog;
    /**
     * Only ever changes from false to true, in onDestroy; both fetch callbacks test it first.
     */
    private boolean activityDestroyed;


    /**
     * "followers" selects the follower wording and singular label; any other value is shown as
     * "Following".
     */
    private String followType;
    private String userId;

    private void fetch() {
        // This indeterminate dialog covers the screen until one of the two callbacks, or onDestroy,
        // dismisses it.
        progressDialog = ProgressDialog.show(this, "Loading", "Please wait..", true);

        ForbesApplication.getClient().getUserService().getFollows(userId, followType, new Callback<List<User>>() {
            @Override
            public void success(List<User> users, Response response) {
                // An answer that comes after onDestroy leaves the closed screen alone.
                if (activityDestroyed) return;
                // The list and count are updated before the dialog closes, so the dialog hides the
                // change while it happens.
                refreshUI(users);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (activityDestroyed) return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // Closing the screen on OK means a failed load never leaves an empty list on
                // screen.
                Utils.showOkDialog(FollowListActivity.this, "Unable to get data", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Replaces the adapter's whole contents rather than appending, then sets the count to the list
     * size. For example, one follower shows "1" with the label "Follower", while one followed user
     * still reads "1" with "Following".
     */
    private void refreshUI(List<User> users) {
        adapter.clear();
        adapter.setItems(users);
        adapter.notifyDataSetChanged();
        count.setText(Integer.toString(users.size()));
        if (users.size() == 1 && followType.equals("followers"))
            label.setText("Follower");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();

        // A missing extra is logged and the activity finishes; userId and followType stay null,
        // and fetch is never called.
        if (!intent.hasExtra(USER_ID)) {
            com.crashlytics.android.Crashlytics.log(Log.ERROR, FollowListActivity.class.getSimpleName(),
                    "userId is required");
            finish();
        } else if (!intent.hasExtra(FOLLOW_TYPE)) {
            com.crashlytics.android.Crashlytics.log(Log.ERROR, FollowListActivity.class.getSimpleName(),
                    "followType is required");
            finish();
        } else {
            userId = getIntent().getStringExtra(USER_ID);
            followType = getIntent().getStringExtra(FOLLOW_TYPE);

            String title = "";
            String labelText = "";

            // For example, "followers" gives the title and label "Followers"; "following" or any
            // other string gives "Following".
            if (followType.equals("followers")) {
                title = "Followers";
                labelText = "Followers";
            } else {
                title = "Following";
                labelText = "Following";
            }

            getSupportActionBar().setTitle(title);

            getSupportActionBar().setHomeButtonEnabled(true);

            label = (TextView) findViewById(R.id.activity_like_label);
            count = (TextView) findViewById(R.id.activity_like_count);
            recyclerView = (RecyclerView) findViewById(R.id.activity_like_list_list);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            // Tells the RecyclerView that its own size does not depend on the adapter's contents,
            // so content changes do not trigger a full relayout.
            recyclerView.setHasFixedSize(true);

            adapter = new UserAdapter();

            recyclerView.setAdapter(adapter);

            label.setText(labelText);
            // Stays at "0" until refreshUI sets the real count.
            count.setText("0");

            fetch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog goes with the screen, and late callbacks become no-ops.
        activityDestroyed = true;
        if (progressDialog != null) progressDialog.dismiss();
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
}
