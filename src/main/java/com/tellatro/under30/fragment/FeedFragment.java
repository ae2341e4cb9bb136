/*
 * Shows the user's post feed as a paged, pull-to-refresh list cached in Realm. onLoadMore asks for
 * 20 posts at a time; the getList callback clears the cached posts on the first response after a
 * reset, saves the page, and onComplete prefetches images before refreshUI re-reads the cache.
 * Otto bus events trigger a full reload, a redraw of one post, or a scroll to the top when this
 * tab is reselected. onResume opens the sponsors screen once if the feature flag allows it, and a
 * Realm row records that it was shown.
 */
package com.tellatro.under30.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.CreatePostActivity;
import com.tellatro.under30.activity.SponsorsActivity;
import com.tellatro.under30.adapter.ListAdapter;
import com.tellatro.under30.adapter.PostsAdapter;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.event.FragmentReselectedEvent;
import com.tellatro.under30.event.RefreshFeedEvent;
import com.tellatro.under30.model.DisplayedSponsors;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.RecentFilter;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.PostMedia;
import com.melnykov.fab.FloatingActionButton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment containing a RecyclerView of a users feed.
 * <p/>
 * Use the {@link FeedFragment#newInstance} factory method to create an instance of this fragment.
 */
public class FeedFragment extends InfiniteScrollFragment<Post> implements OnLoadMoreListener {

    private static final String TAG = FeedFragment.class.getSimpleName();
    /**
     * Static and shared by every instance. Pull-to-refresh and RefreshFeedEvent set it back to
     * true, so the next successful page replaces the cached posts instead of being added to them.
     */
    private static boolean isFirstReq = true;

    private LinearLayout emptyFeedMessage;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab;


    private PostsAdapter adapter;
    private TextView feedEmptyMessage;

    public FeedFragment() {
        // Required empty public constructor
    }

    public static FeedFragment newInstance() {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The saved DisplayedSponsors row makes hasDisplayedSponsors return true, so later resumes do
     * not open the sponsors screen again.
     */
    private void displaySponsors() {
        Intent intent = new Intent(getActivity(), SponsorsActivity.class);
        startActivity(intent);

        DisplayedSponsors displayedSponsors = new DisplayedSponsors();
        displayedSponsors.setHasDisplayedSponsors(true);

        realm.beginTransaction();
        realm.copyToRealm(displayedSponsors);
        realm.commitTransaction();
    }

    private boolean isShowSponsors() {
        FeatureFlags flags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
        // With no FeatureFlags row, the sponsors screen is not shown.
        return (flags != null) ? flags.isSponsorInterstitial() : false;
    }

    /*
     * Add the first ten posts media to the image cache
     */
    private void prefetchImages(List<Post> posts) {
        // Takes the smaller of the list size and 10: 4 posts gives 4, 25 gives the first 10. Only
        // image media are fetched, and fetch loads them into the cache without a target view.
        int imagesNumber = (posts.size() < 10) ? posts.size() : 10;
        List<Post> firstPosts = posts.subList(0, imagesNumber);
        for (Post post : firstPosts) {
            if (PostMedia.hasMedia(post)) {
                if (post.get_media().getType().equals("image")) {
                    String url = Utils.getCloudinaryUrl(post.get_media().getUrl(), PostMedia.TRANSFORMATION);
                    Picasso.with(getActivity()).load(url).fetch();
                }
            }
        }
    }

    private void refreshUI () {

        swipeRefreshLayout.setRefreshing(false);

        List results = getQuery();
        adapter.clear();
        adapter.setItems(results);
        adapter.notifyDataSetChanged();
        if (results.size() > 0) {
            emptyFeedMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws one post through the adapter without re-querying Realm.
     */
    private void refreshUI(String postId) {
        adapter.notifyPostChanged(postId);
    }

    @Override
    public void cancelNetworkRequests() {

    }

    @Override
    protected ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected Callback<List<Post>> getList() {
        // The first success after a reset clears every cached Post in its own transaction, then
        // the page is saved. A save error is logged, and onComplete still runs.
        return CancelableRequestFactory.callback(new Callback<List<Post>>() {
            @Override
            public void success(final List<Post> postList, Response response) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (isFirstReq) {
                            realm.where(Post.class).findAll().clear();
                            isFirstReq = false;
                        }
                    }
                });

                try {
                    Utils.savePosts(postList, null);
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
                onComplete(postList);
            }

            @Override
            public void failure(RetrofitError error) {
                onComplete(error);
            }
        }, getClass());
    }

    @Override
    protected RealmResults<Post> getQuery() {
        // Posts without a user are left out. The newest dateModified comes first.
        return realm.where(Post.class)
                .isNotNull("user").findAllSorted("dateModified", false);
    }

    public boolean hasDisplayedSponsors () {
        DisplayedSponsors sponsorsResult = realm.where(DisplayedSponsors.class).findFirst();
        // With no row stored, the sponsors screen has not been shown yet.
        return (sponsorsResult == null) ? false : sponsorsResult.isHasDisplayedSponsors();
    }

    @Override
    public void onComplete(Iterable results) {
        super.onComplete(results);
        // The cast needs results to be a List. getList passes the response list.
        prefetchImages((List) results);
        refreshUI();
    }

    @Override
    public void onComplete(RetrofitError error) {
        super.onComplete(error);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Opens the Realm instance used by getQuery and by the transaction in getList. It must
        // exist before refreshUI below.
        realm = Realm.getDefaultInstance();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        view.setTag(TAG);

        recyclerView = (RecyclerView) view.findViewById(R.id.frag_feed_list);
        emptyFeedMessage = (LinearLayout) view.findViewById(R.id.frag_feed_empty);
        feedEmptyMessage = (TextView) view.findViewById(R.id.feed_empty_message);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.frag_feed_swipe_layout);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        feedEmptyMessage.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

        // The earlier scroll position is read only if a layout manager is already attached;
        // otherwise it is 0.
        int lastVisiblePosition = 0;
        if (recyclerView.getLayoutManager() != null) {
            lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findLastVisibleItemPosition();
        }

        adapter = new PostsAdapter();
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(lastVisiblePosition);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.setBackgroundColor(Color.parseColor("#e1e2e3"));
        fab.attachToRecyclerView(recyclerView);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs an analytics event before opening the create-post screen.
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Show Create Post", "Tap", "Plus Icon"));
                Intent intent = new Intent(getActivity(), CreatePostActivity.class);
                getActivity().startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!canPullRefresh()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "No network connection.", Toast.LENGTH_SHORT).show();
                } else {
                    // Resets the flag so the fresh first page replaces the cache.
                    isFirstReq = true;
                    pullToRefresh();
                }
            }
        });

        view.findViewById(R.id.activity_member_profile_header).setVisibility(View.GONE);

        setCurrentQuery(this);
        addInfiniteScroll();
        refreshUI();
        bus.register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bus.unregister(this);
    }

    @Subscribe
    public void onEvent(RefreshFeedEvent event) {
        // Without a post id the whole feed reloads, but only when a refresh is possible. With an
        // id, only that post is redrawn.
        if(!event.hasPostId()) {
            if (canPullRefresh()) {
                isFirstReq = true;
                pullToRefresh();
            }
        } else {
            refreshUI(event.getPostId());
        }
    }

    @Subscribe
    public void onFragmentSelected(FragmentReselectedEvent event) {
        // Position 0 is this feed's tab. The null check covers a reselect before the view exists.
        if (event.position == 0 && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onLoadMore() {
        // Page size 20: with 40 posts loaded, the next request asks for offset 40, limit 20.
        RecentFilter filter = new RecentFilter();
        // Feed pages hold 20 posts. The offset continues after the items already loaded.
        filter.limit = 20;
        filter.offset = getTotalItemCount();
        client.getPostService().recent(filter, getList());
    }

    @Override
    protected void onNetworkConnectionLost() {
        super.onNetworkConnectionLost();
        swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The sponsors check runs before the list refresh and needs both the stored row and the
        // feature flag to allow it.
        if (!hasDisplayedSponsors()) {
            if (isShowSponsors()) {
                displaySponsors();
            }
        }

        refreshUI();
    }
}
