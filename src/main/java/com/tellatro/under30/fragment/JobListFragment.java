/*
 * Shows a job feed cached in Realm and paged from the job service. onCreateView opens the default
 * Realm, sets up the list and pull-to-refresh, and starts the first request through
 * setCurrentQuery. A success response first empties the cached jobs if it is the first since the
 * class was loaded. saveJobs then converts the network Job objects into RealmJob graphs and stores
 * them. onComplete clears the base loading state, and refreshUI rereads all stored jobs sorted by
 * creation date.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.JobAdapter;
import com.tellatro.under30.adapter.ListAdapter;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.model.Coordinate;
import com.tellatro.under30.model.Include;
import com.tellatro.under30.model.Job;
import com.tellatro.under30.model.JobData;
import com.tellatro.under30.model.JobLocation;
import com.tellatro.under30.model.LBQuery;
import com.tellatro.under30.model.RealmJob;
import com.tellatro.under30.model.RealmJobLocation;
import com.tellatro.under30.model.Scope;
import com.tellatro.under30.utils.realm.RealmUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobListFragment extends InfiniteScrollFragment<RealmJob> implements OnLoadMoreListener {
    private static final String TAG = JobListFragment.class.getSimpleName();

    /**
     * Static, so it outlives fragment instances: the cache is wiped on the first successful
     * response per process, not per screen.
     */
    private static boolean isFirstReq = true;

    private LinearLayout emptyFeedMessage;
    private TextView feedEmptyMessage;
    private SwipeRefreshLayout swipeRefreshLayout;

    private JobAdapter adapter;

    /**
     * The adapter is replaced even when the result is empty; this method only hides the empty-feed
     * message, once any job is stored.
     */
    private void refreshUI() {
        swipeRefreshLayout.setRefreshing(false);
        List<RealmJob> jobs = getQuery();
        adapter.clear();
        adapter.setItems(jobs);
        adapter.notifyDataSetChanged();

        if (jobs.size() > 0) {
            emptyFeedMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Copies each Job field by field into a new RealmJob. Arrays become RealmLists of wrapper
     * objects: each coordinate is stored as its string form (e.g. -73.98 becomes "-73.98"), and
     * each responsibility and qualification becomes a JobData.
     */
    private void saveJobs(final List<Job> jobs) {
        final RealmList<RealmJob> realmJobs = new RealmList<>();
        for (int i=0; i<jobs.size(); i++) {
            RealmJob realmJob = new RealmJob();
            realmJob.setId(jobs.get(i).getId());
            realmJob.setTitle(jobs.get(i).getTitle());
            realmJob.setDescription(jobs.get(i).getDescription());

            // The company is copied only when it, its name and its description are all non-null;
            // otherwise the RealmJob has no company.
            if (jobs.get(i).getCompany() != null && jobs.get(i).getCompany().getName() != null
                    && jobs.get(i).getCompany().getDescription() != null) {
                realmJob.setCompany(jobs.get(i).getCompany());
            }

            realmJob.setUser(jobs.get(i).getUser());
            realmJob.setFollowers(jobs.get(i).getFollowers());
            realmJob.set_media(jobs.get(i).get_media());
            realmJob.setDateCreated(jobs.get(i).getDateCreated());
            realmJob.setDateModified(jobs.get(i).getDateModified());

            String[] responsibilities = jobs.get(i).getResponsibilities();
            String[] qualifications = jobs.get(i).getQualifications();
            JobLocation jobLocation = jobs.get(i).get_location();

            if (jobLocation != null) {
                RealmJobLocation realmJobLocation = new RealmJobLocation();

                // A null or empty coordinate array leaves the location list unset.
                if (jobLocation.getLocation() != null && jobLocation.getLocation().length > 0) {
                    RealmList<Coordinate> coordinates = new RealmList<>();
                    for (double coord : jobLocation.getLocation()) {
                        coordinates.add(new Coordinate(coord + ""));
                    }
                    realmJobLocation.setLocation(coordinates);
                }

                realmJobLocation.setDateCreated(jobLocation.getDateCreated());
                realmJobLocation.setDateModified(jobLocation.getDateModified());
                realmJobLocation.setMeta(jobLocation.getMeta());

                realmJob.set_location(realmJobLocation);
            }

            // Null or empty arrays leave these lists unset, and the transaction below checks for
            // null before updating them.
            if (responsibilities != null && responsibilities.length > 0) {
                RealmList<JobData> realmResponsibilities = new RealmList<>();
                for (String responsibility : jobs.get(i).getResponsibilities()) {
                    realmResponsibilities.add(new JobData(responsibility));
                }
                realmJob.setResponsibilities(realmResponsibilities);
            }

            if (qualifications != null && qualifications.length > 0) {
                RealmList<JobData> realmQualifications = new RealmList<>();
                for (String qualification : jobs.get(i).getQualifications()) {
                    realmQualifications.add(new JobData(qualification));
                }
                realmJob.setQualifications(realmQualifications);
            }

            realmJobs.add(realmJob);
        }
        // Nested lists go to RealmUtils.update inside one transaction; only afterwards are the
        // jobs themselves saved by RealmUtils.save, outside it.
        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (int i=0; i<realmJobs.size(); i++) {
                    RealmJob realmJob = realmJobs.get(i);
                    if (realmJob.getResponsibilities() != null) {
                        RealmUtils.get().update(realmJob.getResponsibilities());
                    }
                    if (realmJob.getQualifications() != null) {
                        RealmUtils.get().update(realmJob.getQualifications());
                    }
                    if (realmJob.get_location() != null && realmJob.get_location().getLocation() != null) {
                        RealmUtils.get().update(realmJob.get_location().getLocation());
                    }
                    RealmUtils.get().update(realmJob.getFollowers());
                }
            }
        });
        RealmUtils.get().save(realmJobs);
    }

    @Override
    public void cancelNetworkRequests() {

    }

    @Override
    protected ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected Callback<List<Job>> getList() {
        // Wrapped by CancelableRequestFactory, keyed by this class.
        return CancelableRequestFactory.callback(new Callback<List<Job>>() {
            @Override
            public void failure(RetrofitError error) {
                onComplete(error);
            }

            @Override
            public void success(final List<Job> jobs, Response response) {
                realm.executeTransaction(new Realm.Transaction(){
                    @Override
                    public void execute(Realm realm) {
                        // Drop cached jobs once, on the first response
                        if (isFirstReq) {
                            realm.where(RealmJob.class).findAll().clear();
                            isFirstReq = false;
                        }
                    }
                });
                // A failure while converting or saving is logged to Crashlytics and swallowed, so
                // onComplete still runs and the list shows whatever is stored.
                try{
                    saveJobs(jobs);
                }catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
                onComplete(jobs);
            }
        }, getClass());
    }

    @Override
    protected RealmResults getQuery() {
        // Sorts the results in ascending dateCreated order and returns them.
        RealmResults<RealmJob> jobs = realm.where(RealmJob.class).findAll();
        jobs.sort("dateCreated", true);
        return jobs;
    }

    @Override
    public void onComplete(Iterable items) {
        super.onComplete(items);
        refreshUI();
    }

    @Override
    public void onComplete(RetrofitError error) {
        // On failure only the spinner stops; the list is not redrawn.
        super.onComplete(error);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus.register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The realm field must be open here because the request callback and getQuery use it, and
        // both run from setCurrentQuery and refreshUI below before the view is returned.
        realm = Realm.getDefaultInstance();

        View rootView = inflater.inflate(R.layout.fragment_job_feed, container, false);
        rootView.setTag(TAG);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.frag_job_feed_list);
        emptyFeedMessage = (LinearLayout) rootView.findViewById(R.id.frag_job_feed_empty);
        feedEmptyMessage = (TextView) rootView.findViewById(R.id.feed_job_empty_message);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.frag_job_feed_swipe_layout);

        feedEmptyMessage.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

        // Uses the last visible position only if a layout manager is already set; otherwise
        // scrolling starts at 0.
        int scrollPosition = (recyclerView.getLayoutManager() != null)?((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition():0;
        adapter = new JobAdapter();
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(Color.parseColor("#e1e2e3"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!canPullRefresh()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "No network connection.", Toast.LENGTH_SHORT).show();
                } else {
                    pullToRefresh();
                }
            }
        });
        // setCurrentQuery sends the first request and addInfiniteScroll attaches the scroll
        // listener. refreshUI then shows the cached jobs at once, before any response arrives.
        setCurrentQuery(this);
        addInfiniteScroll();
        refreshUI();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the bus registration made in onCreate.
        bus.unregister(this);
    }

    @Override
    public void onLoadMore() {
        // Asks for 20 jobs starting at the current item count, e.g. offset 20 once 20 jobs are
        // loaded. Two relations are included: the job's user, and its followers, with a scope that
        // includes each follower's follower relation.
        JobRecentFilter jobRecentFilter = new JobRecentFilter();
        jobRecentFilter.limit = 20;
        jobRecentFilter.offset = getTotalItemCount();
        jobRecentFilter.include = new Include[2];
        jobRecentFilter.include[0] = new Include<>();
        jobRecentFilter.include[1] = new Include<>();
        jobRecentFilter.include[0].relation = "user";
        jobRecentFilter.include[1].relation = "followers";
        jobRecentFilter.include[1].scope = new Scope<>();
        jobRecentFilter.include[1].scope.include = new String[]{"follower"};
        client.getJobService().recent(jobRecentFilter, getList());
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
     * Adds limit and offset to the query fields of LBQuery; onLoadMore sets include on it.
     */
    public class JobRecentFilter extends LBQuery<String[]> {
        int limit;
        int offset;
    }
}
