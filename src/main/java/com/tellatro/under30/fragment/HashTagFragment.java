/*
 * Shows a feed of posts that carry one hashtag, whose text comes from an extra on the hosting
 * activity's intent. onActivityCreated sets up the list and pull-to-refresh, then setCurrentQuery
 * fires the first onLoadMore, which sends a paged filter to the post service; the base class's
 * scroll listener asks for later pages. Each response is written to the local Realm database by
 * the callback from getList, and refreshUI then rebuilds the list from getQuery. getQuery reads
 * posts back by tag text and type, so the screen shows stored posts rather than the raw page.
 */
package com.tellatro.under30.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tellatro.under30.R;
import com.tellatro.under30.adapter.ListAdapter;
import com.tellatro.under30.adapter.PostsAdapter;
import com.tellatro.under30.data.CancelableCallback;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.model.And;
import com.tellatro.under30.model.ElemMatch;
import com.tellatro.under30.model.HashTag;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.RecentFilter;
import com.tellatro.under30.model.Where;
import com.tellatro.under30.utils.Utils;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HashTagFragment extends InfiniteScrollFragment<Post> implements OnLoadMoreListener {
    private static final String TAG = HashTagFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private PostsAdapter adapter;

    private String tagName;

    /**
     * The dialog's OK button finishes the hosting activity; it is shown when the intent lacks the
     * tag name.
     */
    private void displayErrorDialog() {
        Utils.showOkDialog(getActivity(), getString(R.string.hash_tag_activity_error), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
    }

    /**
     * Stops the spinner and loads every stored post matching the tag into the adapter. The adapter
     * is left as it is when the query returns null or nothing, so an empty result keeps the items
     * already shown.
     */
    private void refreshUI() {
        swipeRefreshLayout.setRefreshing(false);
        List<Post> posts = getQuery();
        if (posts != null && posts.size() > 0) {
            adapter.clear();
            adapter.setItems(posts);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void cancelNetworkRequests() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public CancelableCallback<List<Post>> getList() {
        // The Retrofit callback is wrapped by CancelableRequestFactory, keyed by this class. On
        // success, the callback given to Utils.savePosts sets isProfilePost to false on each post
        // it receives, and onComplete then clears the base loading flag before refreshUI rereads
        // the database.
        return CancelableRequestFactory.callback(new Callback<List<Post>>() {
            @Override
            public void failure(RetrofitError error) {
                onComplete(error);
            }

            @Override
            public void success(List<Post> posts, Response response) {
                Utils.savePosts(posts, new Utils.ItemCallback<Post>() {
                    @Override
                    public void func(Post item, int position, List<Post> list) {
                        item.setIsProfilePost(false);
                    }
                });
                onComplete(posts);
            }
        }, getClass());
    }

    @Override
    protected RealmResults<Post> getQuery() {
        // The two conditions on _tags match the two elemMatch clauses that onLoadMore sends to the
        // server.
        RealmQuery<Post> query = realm.where(Post.class);
        query.equalTo("_tags.text", tagName);
        query.equalTo("_tags.type", "hashtag");
        return query.findAll();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();
        Intent intent = getActivity().getIntent();
        // Without the extra the dialog is shown, but setup still runs below with tagName left
        // null.
        if (intent.hasExtra("hash_tag_name")) {
            tagName = intent.getStringExtra("hash_tag_name");
        } else {
            displayErrorDialog();
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_member_profile_full);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_member_profile_refresh);
        // Uses the last visible position only if the RecyclerView already has a layout manager;
        // otherwise scrolling starts at 0.
        int scrollPosition = (recyclerView.getLayoutManager() != null) ? ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() : 0;
        adapter = new PostsAdapter();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(Color.parseColor("#e1e2e3"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When canPullRefresh reports no network, the spinner is stopped and a toast is
                // shown instead of a request.
                if (!canPullRefresh()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "No network connection.", Toast.LENGTH_SHORT).show();
                } else {
                    pullToRefresh();
                }
            }
        });
        // Order matters: setCurrentQuery calls onLoadMore at once, which reads tagName set above,
        // and addInfiniteScroll must come after layoutManager is assigned because its scroll
        // listener reads it.
        setCurrentQuery(this);
        addInfiniteScroll();
    }

    @Override
    public void onComplete(Iterable items) {
        // The base call clears the loading flag and, after a pull-to-refresh, clears the adapter
        // and counters before refreshUI refills the list from the database.
        super.onComplete(items);
        refreshUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus.register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_member_profile, container, false);
        rootView.setTag(TAG);
        return rootView;
    }

    @Override
    public void onLoadMore() {
        // Page request of limit 20 at an offset equal to the item count the scroll listener last
        // saw. With 20 posts loaded and scrolled, offset 20 asks for the next page;
        // pull-to-refresh zeroes the count so offset 0 fetches from the start.
        HashTagFilter hashTagFilter = new HashTagFilter();
        hashTagFilter.limit = 20;
        hashTagFilter.offset = getTotalItemCount();

        hashTagFilter.where = new Where();
        // Two and-clauses, each an elemMatch on _tags: one needs a tag of type hashtag, the other
        // a tag whose text is tagName.
        hashTagFilter.where.and = new And[2];
        hashTagFilter.where.and[0] = new And();
        hashTagFilter.where.and[0]._tags = new HashTag();
        hashTagFilter.where.and[0]._tags.elemMatch = new ElemMatch();
        hashTagFilter.where.and[0]._tags.elemMatch.type = "hashtag";

        hashTagFilter.where.and[1] = new And();
        hashTagFilter.where.and[1]._tags = new HashTag();
        hashTagFilter.where.and[1]._tags.elemMatch = new ElemMatch();
        hashTagFilter.where.and[1]._tags.elemMatch.text = tagName;
        client.getPostService().recent(hashTagFilter, getList());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the database on resume so the list matches what is stored.
        refreshUI();
    }

    /**
     * Adds a where clause to RecentFilter, which supplies the limit and offset fields set in
     * onLoadMore.
     */
    public class HashTagFilter extends RecentFilter {
        public Where where;
    }
}
