/*
 * Shows upcoming events in a paged, pull-to-refresh list that is cached in Realm. Each network
 * page goes through the getList or getFollowList callback, which saves it to Realm; refreshUI then
 * re-reads the cache with getQuery, which repeats the server filter locally, and hands the rows to
 * the adapter. A QueryStateEvents posted on the Otto bus updates the shared query state, and
 * sendQuery installs a load-more listener that calls the endpoint for that state. onCreate reads
 * the event type and Under 30 mode from intent extras, so it must run before onCreateView and
 * before any filter is built.
 */
package com.tellatro.under30.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.EventAdapter;
import com.tellatro.under30.adapter.EventsFilter;
import com.tellatro.under30.adapter.ListAdapter;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.data.EventFilterLoader;
import com.tellatro.under30.data.IEventsApi;
import com.tellatro.under30.data.IUserApi;
import com.tellatro.under30.model.And;
import com.tellatro.under30.model.EndDate;
import com.tellatro.under30.model.Event;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.Include;
import com.tellatro.under30.model.LBQuery;
import com.tellatro.under30.model.Or;
import com.tellatro.under30.model.Scope;
import com.tellatro.under30.model.Where;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.realm.RealmUtils;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment containing a RecyclerView of a users events feed.
 */
public class EventFeedFragment extends InfiniteScrollFragment<Event> implements OnLoadMoreListener {

    private static final String TAG = EventFeedFragment.class.getSimpleName();
    /**
     * Static, so every instance in the process shares it. The first successful page clears the
     * whole Event table, and this class never sets the flag back to true.
     */
    private static boolean isFirstReq = true;
    /**
     * Page size sent as the request limit. Offsets advance by the number of items already loaded.
     */
    private static final int QUERY_LIMIT_EVENT = 50;

    private ImageView emptyFeedMessage;

    private SwipeRefreshLayout swipeRefreshLayout;

    private EventAdapter adapter;

    private Button createEventButton;
    /**
     * Current filter state. It starts at ALL_EVENTS, so isDefaultState is true until setState
     * receives a different filter. getQuery, getSummitFilter, sendQuery and updateCategoriesButton
     * all read it.
     */
    private QueryStateEvents query = new QueryStateEvents(EventsFilter.ALL_EVENTS);

    private Button eventFilterButton;
    /**
     * These three defaults stay in place unless onCreate finds the matching intent extra.
     */
    private String defaultCategoriesButtonText = "ALL EVENTS";
    private String defaultEventType = "event";
    private boolean isUnder30 = false;


    @Override
    public void cancelNetworkRequests() {
    }

    @Override
    protected ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * The callback is wrapped by CancelableRequestFactory and keyed by this class. On success it
     * clears the cache once per process, saves the page, then calls onComplete, which refreshes
     * the list from Realm.
     */
    @Override
    protected Callback<List<Event>> getList() {
        return CancelableRequestFactory.callback(new Callback<List<Event>>() {

            @Override
            public void success(List<Event> events, Response response) {
                // The clear runs in its own transaction before saveEvents, so the page being saved
                // is not wiped with the old rows.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (isFirstReq) {
                            realm.where(Event.class).findAll().clear();
                            isFirstReq = false;
                        }
                    }
                });
                // A failed save is only logged. onComplete still runs, so paging and the UI go on
                // with whatever did reach Realm.
                try {
                    saveEvents(events);
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
                onComplete(events);
            }

            @Override
            public void failure(RetrofitError error) {
                onComplete(error);
            }
        }, getClass());
    }


    @Override
    protected RealmResults<Event> getQuery() {
        RealmQuery<Event> query = realm.where(Event.class);
        // Same type rule as getBaseFilter. With isUnder30 and the default "event" the type is
        // "summit"; with event_type "meetup" it stays "meetup". List members also see
        // "under30:listmember" events.
        query.beginGroup().equalTo("type", isUnder30 && defaultEventType.equals("event") ? "summit" : defaultEventType);
        // The literal is compared first, so a null member type simply skips the extra branch.
        if ("listUnder30".equals(ForbesApplication.getClient().getCurrentUser().getMemberType())) {
            query.or().equalTo("type", "under30:listmember");
        }
        query.endGroup();
        // At most one branch applies, checked in this order: hosting matches ownerId, attending
        // matches any follower's followerId, a summit date filter matches startDate exactly, and a
        // summit string filter matches name. If the date string does not parse, no date condition
        // is added.
        if (this.query.hasFilter() && this.query.isHosting()) {
            query.equalTo("ownerId", ForbesApplication.getClient().getCurrentUser().getId());
        } else if (this.query.hasFilter() && this.query.isAttending()) {
            query.equalTo("followers.followerId", ForbesApplication.getClient().getCurrentUser().getId());
        } else if (this.query.isSummitDateFilter()) {
            Date date = getDateFromString(this.query.filter.getSummitFilter().getValueToFilter());
            if (date != null) {
                query.equalTo("startDate", date);
            }
        } else if (this.query.isSummitStringFilter()) {
            query.equalTo("name", this.query.filter.getSummitFilter().getValueToFilter());
        }
        RealmResults<Event> result = query.findAll();
        // Sorts ascending, so the earliest start date comes first.
        result.sort("startDate", true);
        return result;
    }

    @Override
    public void onComplete(Iterable results) {
        super.onComplete(results);
        refreshUI();
    }

    /**
     * A failed request only stops the refresh spinner; the cached list stays on screen.
     */
    @Override
    public void onComplete(RetrofitError error) {
        super.onComplete(error);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isUnder30 keeps its false default when the extra is absent.
        if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("under30")) {
            isUnder30 = getActivity().getIntent().getBooleanExtra("under30", false);
        }
        if (getActivity().getIntent() != null) {
            if (getActivity().getIntent().hasExtra("event_type")) {
                defaultEventType = getActivity().getIntent().getStringExtra
                        ("event_type");
            }
            if (getActivity().getIntent().hasExtra("event_name")) {
                defaultCategoriesButtonText = getActivity().getIntent().getStringExtra
                        ("event_name");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Opens the Realm instance stored in the inherited field that getList and getQuery use. It
        // must exist before refreshUI runs below.
        realm = Realm.getDefaultInstance();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_feed, container, false);
        view.setTag(TAG);

        recyclerView = (RecyclerView) view.findViewById(R.id.frag_event_feed_list);
        emptyFeedMessage = (ImageView) view.findViewById(R.id.frag_event_feed_empty);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R
                .id.frag_event_feed_swipe_layout);
        eventFilterButton = (Button) view.findViewById(R.id.event_filter_button);
        createEventButton = (Button) view.findViewById(R.id.fragment_event_feed_create_button);

        // For the default "event" type, EventFilterLoader fills the filter button and the number
        // of categories is counted. Other types keep a length of 1. In Under 30 mode with a single
        // category or a non-event type, the button is disabled and shows fixed white text;
        // otherwise it gets the up-carat.
        int filterLength = 1;
        if (defaultEventType.equals("event")) {
            EventFilterLoader.create(eventFilterButton, getActivity(),
                    isUnder30);
            filterLength = EventsFilter.getCategories().length;
        }
        if (isUnder30 && (filterLength == 1 || !defaultEventType.equals("event"))) {
            eventFilterButton.setEnabled(false);
            eventFilterButton.setTextColor(getResources().getColor(R.color.md_white_1000));
            eventFilterButton.setText(defaultCategoriesButtonText);
        } else {
            Utils.setCompoundDrawable(eventFilterButton, R.drawable.carat_up);
        }
        checkForFeatureFlag();

        // The earlier scroll position is read only when a layout manager is already attached.
        // Otherwise the list starts at position 0.
        int lastVisiblePosition = 0;
        if (recyclerView.getLayoutManager() != null) {
            lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findLastVisibleItemPosition();
        }

        adapter = new EventAdapter(isUnder30);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(lastVisiblePosition);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.setBackgroundColor(Color.parseColor("#e1e2e3"));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network, the spinner is stopped at once and a toast is shown instead of
                // a request.
                if (!canPullRefresh()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "No network connection.", Toast.LENGTH_SHORT).show();
                } else {
                    pullToRefresh();
                }
            }
        });

        // This fragment starts as the load-more listener, so default pages come from onLoadMore.
        // The bus registration lets setState receive filter changes, and onDestroyView removes it
        // again.
        setCurrentQuery(this);
        addInfiniteScroll();
        refreshUI();
        bus.register(this);
        return view;
    }

    /**
     * The create button stays hidden unless a FeatureFlags row exists and enables it. This reads
     * the application's Realm, not this fragment's instance.
     */
    private void checkForFeatureFlag() {
        FeatureFlags flags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
        if (flags == null || !flags.isCreateEventButton()) {
            createEventButton.setVisibility(View.GONE);
        } else {
            createEventButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bus.unregister(this);
    }


    @Override
    public void onLoadMore() {
        // Default request: the base filter with no hosting or summit condition.
        client.getEventService().recent(getBaseFilter(), getList());
    }


    @Override
    protected void onNetworkConnectionLost() {
        super.onNetworkConnectionLost();
        swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshUI();
    }

    /**
     * Followers and speakers for every event are updated in one transaction first, and the events
     * are saved after it commits. An empty list runs an empty transaction and saves nothing.
     */
    public void saveEvents(List<Event> events) {
        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (int i = 0; i < events.size(); i++) {
                    Event event = events.get(i);
                    RealmUtils.get().update(event.getFollowers());
                    RealmUtils.get().update(event.getSpeakers());
                }
            }
        });
        RealmUtils.get().save(events);
    }

    /**
     * Builds the shared request filter. limit is 50 and offset comes from getTotalItemCount, so
     * the next page continues after what is already loaded.
     */
    private EventRecentFilter getBaseFilter() {
        // Includes followers, each with its nested follower, and speakers. and[0] holds the type
        // rule and and[1] keeps only events whose endDate is later than now. Example: a
        // listUnder30 member in Under 30 mode with the default type gets an or of "summit" and
        // "under30:listmember"; any other member gets just the single type.
        EventRecentFilter filter = new EventRecentFilter();
        filter.limit = QUERY_LIMIT_EVENT;
        filter.offset = getTotalItemCount();
        filter.include = new Include[2];
        filter.include[0] = new Include();
        filter.include[1] = new Include();
        filter.include[0].relation = "followers";
        filter.include[1].relation = "speakers";
        filter.include[0].scope = new Scope();
        filter.include[0].scope.include = new String[]{"follower"};

        filter.where = new Where();
        filter.where.and = new And[2];
        filter.where.and[0] = new And();
        if (ForbesApplication.getClient().getCurrentUser().getMemberType() != null &&
                ForbesApplication.getClient().getCurrentUser().getMemberType().equals
                        ("listUnder30")) {
            filter.where.and[0].or = new Or[2];
            filter.where.and[0].or[0] = new Or();
            filter.where.and[0].or[0].type = (isUnder30 && defaultEventType.equals("event")) ? "summit" : this.defaultEventType;
            filter.where.and[0].or[1] = new Or();
            filter.where.and[0].or[1].type = "under30:listmember";
        } else {
            filter.where.and[0].type = (isUnder30 && defaultEventType.equals("event")) ? "summit" : this.defaultEventType;
        }
        filter.where.and[1] = new And();
        filter.where.and[1].endDate = new EndDate();
        filter.where.and[1].endDate.gt = new Date();
        return filter;
    }

    /**
     * Same as the base filter plus an ownerId condition for the current user.
     */
    private EventRecentFilter getHostingFilter() {
        EventRecentFilter filter = getBaseFilter();
        filter.where = filter.where == null ? new Where() : filter.where;
        filter.where.ownerId = ForbesApplication.getClient().getCurrentUser().getId();
        return filter;
    }

    /**
     * Adds the summit value as a raw string: to startDate for a date filter, to name for a string
     * filter, and to neither for any other data type.
     */
    private EventRecentFilter getSummitFilter() {
        EventRecentFilter filter = getBaseFilter();
        filter.where = filter.where == null ? new Where() : filter.where;

        if (query.isSummitDateFilter()) {
            filter.where.startDate = query.filter.getSummitFilter().getValueToFilter();
        } else if (query.isSummitStringFilter()) {
            filter.where.name = query.filter.getSummitFilter().getValueToFilter();
        }
        return filter;
    }

    /**
     * Rebuilds the adapter from Realm, not from the response. The empty-feed image is hidden once
     * there are results; this method never makes it visible again.
     */
    private void refreshUI() {
        swipeRefreshLayout.setRefreshing(false);

        List results = getQuery();
        adapter.clear();
        adapter.setItems(results);
        adapter.notifyDataSetChanged();
        if (results.size() > 0) {
            emptyFeedMessage.setVisibility(View.GONE);
        }
    }

    private Date getDateFromString(String stringDate) {
        Date date = null;
        // Z is quoted, so it is matched as a plain character, and the string is read in the
        // device's default time zone. A string that does not parse is logged and gives null.
        String formatter = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        try {
            SimpleDateFormat isoFormat = new SimpleDateFormat(formatter);
            date = isoFormat.parse(stringDate);
        } catch (ParseException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
        return date;
    }

    /**
     * A state with a null filter keeps the current one but still refreshes the button, resends the
     * query and scrolls back to the top.
     */
    @Subscribe
    public void setState(QueryStateEvents state) {
        if (state.filter != null) {
            query.setFilter(state.filter);
        }
        updateCategoriesButton();
        sendQuery();
        recyclerView.scrollToPosition(0);
    }

    private void sendQuery() {
        // When the handler reports no network, only the cached rows are shown and the listener is
        // not replaced.
        if (handler != null && !handler.hasNetwork()) {
            refreshUI();
        } else {
            setCurrentQuery(new OnLoadMoreListener() {

                IEventsApi eventsApi = client.getEventService();
                IUserApi userApi = client.getUserService();

                @Override
                public void onLoadMore() {
                    // Default state goes first, because every other predicate requires hasFilter.
                    // Attending uses getFollowList, because that endpoint returns follow relations
                    // rather than events, and it sends no filter, so no limit or offset.
                    if (query.isDefaultState()) {
                        eventsApi.recent(getBaseFilter(), getList());
                    } else if (query.isHosting()) {
                        userApi.getEventsIamHosting(getBaseFilter(), ForbesApplication.getClient()
                                .getCurrentUser().getId(), getList());
                    } else if (query.isAttending()) {
                        userApi.getEventsIamAttending(ForbesApplication.getClient().getCurrentUser
                                ().getId(), getFollowList());
                    } else if (query.hasSummitFilter()) {
                        eventsApi.recent(getSummitFilter(), getList());
                    } else {
                        com.crashlytics.android.Crashlytics.log("DirectoryFragment: Unexpected filter case");
                    }
                }
            });
        }
    }

    /**
     * Each relation's followee event is saved. onComplete gets the relation list, so paging counts
     * relations. Unlike getList, this callback never clears the cache.
     */
    private Callback<List<FollowRelation>> getFollowList() {
        return CancelableRequestFactory
                .callback(new Callback<List<FollowRelation>>() {
                    @Override
                    public void success(List<FollowRelation> followRelations, Response response) {
                        List<Event> events = new ArrayList<>();
                        for (FollowRelation followRelation : followRelations) {
                            events.add(followRelation.getFollowee());
                        }
                        try {
                            saveEvents(events);
                        } catch (Exception e) {
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                        onComplete(followRelations);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        onComplete(error);
                    }
                }, getClass());
    }


    /**
     * A real filter shows its own toString in upper case. ALL_EVENTS or no filter falls back to
     * the default text.
     */
    private void updateCategoriesButton() {
        if (query != null && query.filter != null) {
            String title = query.filter.toString();
            if (query.hasFilter()) {
                eventFilterButton.setText(title.toUpperCase());
            } else {
                eventFilterButton.setText(defaultCategoriesButtonText.toUpperCase());
            }
            Utils.setCompoundDrawable(eventFilterButton, R.drawable.carat_up);
        }
    }

    /**
     * Posted on the bus to change the filter. Every predicate requires hasFilter, so a null filter
     * or ALL_EVENTS always counts as the default state. The summit checks compare the data type
     * without regard to case.
     */
    public static class QueryStateEvents {

        EventsFilter.EventFilter filter = null;

        public QueryStateEvents(EventsFilter.EventFilter filter) {
            this.filter = filter;
        }

        public boolean hasFilter() {
            return filter != null && !filter.equals(EventsFilter.ALL_EVENTS);
        }

        public boolean hasSummitFilter() {
            return hasFilter() && filter.getSummitFilter() != null;
        }

        public boolean isAttending() {
            return hasFilter() && filter.equals(EventsFilter.EVENTS_I_AM_ATTENDING);
        }

        public boolean isCategorySearch() {
            return hasFilter();
        }

        public boolean isDefaultState() {
            return !hasFilter();
        }

        public boolean isHosting() {
            return hasFilter() && filter.equals(EventsFilter.EVENTS_I_AM_HOSTING);
        }

        public boolean isSummitDateFilter() {
            return hasSummitFilter() && filter.getSummitFilter().getDataType().equalsIgnoreCase
                    ("date");
        }

        public boolean isSummitStringFilter() {
            return hasSummitFilter() && filter.getSummitFilter().getDataType().equalsIgnoreCase
                    ("string");
        }

        public void setFilter(EventsFilter.EventFilter filter) {
            this.filter = filter;
        }
    }


    /**
     * Inner, non-static class, so each instance is tied to a fragment. limit and offset are added
     * to the LBQuery fields.
     */
    public class EventRecentFilter extends LBQuery<String[]> {
        int limit;
        int offset;
    }
}
