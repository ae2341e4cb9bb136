/*
 * Lists the users who liked one post, identified by the postId intent extra. Likes already stored
 * in Realm are shown first. Then the post's likes are requested from the server, saved into Realm,
 * and the list is redrawn from Realm again. Each redraw replaces the adapter's items with the
 * stored likes for the post, sorted by user name, and updates the count label.
 */
package com.tellatro.under30.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.LikesAdapter;
import com.tellatro.under30.model.Like;
import com.tellatro.under30.model.User;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LikesListActivity extends AppCompatActivity {
    // UI
    private RecyclerView recyclerView;
    private TextView likesLabel;
    private TextView likesCount;
    private LinearLayoutManager layoutManager;
    private LikesAdapter adapter;

    // Data
    private String postId;
    private Realm realm;

    //------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_list);
        getSupportActionBar().setTitle("Likes");
        getSupportActionBar().setHomeButtonEnabled(true);

        // Get Bundle args
        postId = getIntent().getStringExtra("postId");

        realm = ForbesApplication.getRealm();

        // Initialize widgets
        likesLabel = (TextView) findViewById(R.id.activity_like_label);
        likesCount = (TextView) findViewById(R.id.activity_like_count);

        // Initialize RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.activity_like_list_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Initialize Adapter
        adapter = new LikesAdapter();
        recyclerView.setAdapter(adapter);

        // The placeholder label and a count of 0 stay in place when no postId was passed, since
        // nothing is loaded then.
        likesLabel.setText(getString(R.string.post_likes_count, "", ""));
        likesCount.setText("0");

        if (!TextUtils.isEmpty(postId)) {
            // Fetch data from Realm and Update UI
            refreshUI();

            // Now fetch likes from Servers
            fetch();
        }
    }

    private void fetch() {
        ForbesApplication.getClient().getPostService().getLikes(postId, new retrofit.Callback<List<Like>>() {
            @Override
            public void success(final List<Like> likes, Response response) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        // Likes are upserted by primary key, so repeated fetches update rows
                        // instead of adding new ones. The refresh inside the transaction reads the
                        // rows just copied.
                        bgRealm.copyToRealmOrUpdate(likes);

                        if (adapter != null) {
                            refreshUI();
                        }
                    }
                });
            }

            // A failed request leaves the stored list on screen unchanged.
            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private List getQuery() {
        // Keeps only likes of this post that have a user attached, then copies them into a plain
        // list so they can be sorted.
        RealmResults storedLikes = realm.where(Like.class)
                .equalTo("postId", postId)
                .isNotNull("user")
                .findAll();

        List list = new ArrayList();
        list.addAll(storedLikes);

        // The first argument is named like2, so the result compares the first user name against
        // the second, ignoring case. That gives ascending order, e.g. alice, Bob, carol.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object like2, Object like1) {
                User u1 = ((Like) like1).getUser();
                User u2 = ((Like) like2).getUser();

                return u2.getUserName().compareToIgnoreCase(u1.getUserName());
            }
        });

        return list;
    }

    private void refreshUI() {
        List likes = getQuery();
        adapter.clear();
        adapter.setItems(likes);
        adapter.notifyDataSetChanged();

        // Show number of like across the UI
        String verb = likes.size() == 1 ? "" : "s";
        // The label gets an empty suffix for exactly one like and s otherwise, so counts of 0 and
        // 3 both take the plural. The count is written in base 10.
        likesLabel.setText(getString(R.string.post_likes_count, "", verb));
        likesCount.setText(Integer.toString(likes.size(), 10));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
