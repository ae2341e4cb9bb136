/*
 * Shows the people who follow an event, sorted by full name with a count, and marks which of them
 * the current user already follows. onCreate reads the event id from the intent and fills the list
 * from the local Realm copy. fetch then starts two requests at once: the event's follow relations,
 * and the users the current user follows. Each success callback sets its own loaded flag, and
 * whichever arrives second dismisses the progress dialog and runs both refreshUI overloads,
 * rebuilding the list from Realm before applying follow marks. A failure from either request shows
 * a dialog whose OK button closes the activity.
 */
package com.tellatro.under30.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.EventFollowsAdapter;
import com.tellatro.under30.model.Event;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.realm.RealmUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The AttendingActivity shows the list of users that follow the
 * event.
 */
public class AttendingActivity extends AppCompatActivity {

    /**
     * Shared by both request callbacks: the first failure or the second success dismisses it, and
     * each checks isShowing first so a second dismiss is skipped.
     */
    private ProgressDialog progressDialog;
    private EventFollowsAdapter adapter;
    private String eventId;
    private Event event;
    private TextView followsLabel;
    private TextView followsCount;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private Realm realm;
    /**
     * Filled by the "following" request; it stays null until that request succeeds, and
     * refreshUI(List) is only reached after it is set.
     */
    private List<User> usersIFollow;

    /**
     * Each flag is set by one request's success, and the refresh runs only when both are true, so
     * it happens once whichever response comes last.
     */
    boolean isFollowLoaded = false;
    boolean isFollowerLoaded = false;

    // ===========================================================
    // Methods
    // ===========================================================
    private void fetch() {
        progressDialog = ProgressDialog.show(this, "Loading", "Please wait..", true);
        ForbesApplication.getClient().getEventService().getFollows(eventId, new Callback<List<FollowRelation>>() {
            @Override
            public void success(List<FollowRelation> follows, Response response) {
                isFollowLoaded = true;
                // The relations go into Realm before any refresh because refreshUI reads them back
                // from Realm through getQuery, not from this response list.
                saveFollowRelations(follows);
                // The refresh runs inside a write transaction because refreshUI(List) calls
                // setIsFollowing on followers taken from Realm query results.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (isFollowerLoaded && adapter != null) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            refreshUI();
                            refreshUI(usersIFollow);
                        }
                    }
                });

            }

            @Override
            public void failure(RetrofitError error) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Utils.showOkDialog(AttendingActivity.this, "Unable to get data", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }

        });

        // Started without waiting for the first request, so both are in flight together.
        fetchFollower();
    }

    /**
     * Requests the users the current user follows ("following") and keeps them in usersIFollow for
     * marking the adapter rows.
     */
    private void fetchFollower() {
        ForbesApplication.getClient().getUserService().getFollows
                (ForbesApplication.getClient().getCurrentUser().getId(), "following", new Callback<List<User>>() {
                    @Override
                    public void success(final List<User> users, Response response) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                isFollowerLoaded = true;
                                usersIFollow = users;
                                if (isFollowLoaded) {
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    refreshUI();
                                    refreshUI(usersIFollow);
                                }
                            }
                        });

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Utils.showOkDialog(AttendingActivity.this, "Unable to get data", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                    }

                });
    }

    /**
     * Looks up the event by id in Realm and copies its follow relations into a plain ArrayList so
     * they can be sorted. The sort is case-insensitive by follower full name, so "bob" comes
     * before "Carol".
     */
    private List getQuery() {
        event = realm
                .where(Event.class)
                .equalTo("id", eventId)
                .findFirst();
        List<FollowRelation> results = new ArrayList<>();
        results.addAll(event.getFollowers().where().findAll());
        Collections.sort(results, new Comparator<FollowRelation>() {
            @Override
            public int compare(FollowRelation lhs, FollowRelation rhs) {
                User lhsFollower = lhs.getFollower();
                User rhsFollower = rhs.getFollower();
                return lhsFollower.getFullName().compareToIgnoreCase(rhsFollower.getFullName());
            }
        });
        return results;
    }


    /**
     * Replaces the adapter contents with the sorted relations and shows their count, e.g. 12
     * relations give "12".
     */
    private void refreshUI() {
        List results = getQuery();
        adapter.clear();
        adapter.setItems(results);
        adapter.notifyDataSetChanged();
        followsLabel.setText(getString(R.string.event_follows_count));
        followsCount.setText(Integer.toString(results.size(), 10));

    }

    /**
     * Puts the followed users' ids in a set for constant-time lookup, then marks each listed
     * follower whose id is in it. With ids {a, b} and followers a and c, only a is marked. Flags
     * are only ever set to true here, never cleared.
     */
    private void refreshUI(List<User> usersIFollow) {
        Set<String> usersIFollowSet = new HashSet<>();
        for (int i = 0; i < usersIFollow.size(); i++) {
            usersIFollowSet.add(usersIFollow.get(i).getId());
        }
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (usersIFollowSet.contains(adapter.getItem(i).getFollowerId())) {
                adapter.getItem(i).getFollower().setIsFollowing(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_list);
        getSupportActionBar().setTitle("Attending");
        getSupportActionBar().setHomeButtonEnabled(true);

        //Initialize variables
        eventId = getIntent().getStringExtra("eventId");
        realm = ForbesApplication.getRealm();
        followsLabel = (TextView)findViewById(R.id.activity_like_label);
        followsCount = (TextView)findViewById(R.id.activity_like_count);
        recyclerView = (RecyclerView) findViewById(R.id.activity_like_list_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new EventFollowsAdapter();
        recyclerView.setAdapter(adapter);
        followsLabel.setText(getString(R.string.event_follows_count, "", ""));
        followsCount.setText("0");



        if (!TextUtils.isEmpty(eventId)) {

            // Shows whatever Realm already holds before the network results arrive.
            refreshUI();
            fetch();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Each follower is updated in its own transaction, then the whole relation list is passed to
     * RealmUtils.save.
     */
    public void saveFollowRelations(List<FollowRelation> followRelations) {
        FollowRelation followRelation;
        for (int i = 0; i < followRelations.size(); i++) {
            followRelation = followRelations.get(i);
            realm.beginTransaction();
            RealmUtils.get().update(followRelation.getFollower());
            realm.commitTransaction();
        }
        RealmUtils.get().save(followRelations);
    }
}
