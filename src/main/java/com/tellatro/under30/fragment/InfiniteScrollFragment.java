/*
 * Base for Realm-backed lists that fetch pages as the user scrolls and support pull-to-refresh. A
 * subclass passes its OnLoadMoreListener to setCurrentQuery, which resets state and loads the
 * first page, and calls addInfiniteScroll once recyclerView and layoutManager are set. The loading
 * flag gates requests: setting it marks a pending page, and it is cleared by either onComplete
 * overload or by a network-change event. The scroll counters record how far the list has grown, so
 * a new request fires only after the list grows near its end.
 */
package com.tellatro.under30.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.data.NetworkChangedReceiver;
import com.tellatro.under30.utils.NetworkUtil;

import io.realm.RealmObject;

import retrofit.RetrofitError;

public abstract class InfiniteScrollFragment<T extends RealmObject> extends RealmFragment {
    private static final String TAG = InfiniteScrollFragment.class.getSimpleName();
    private static boolean DEBUG = false;

    protected RecyclerView recyclerView;
    private int previousTotalItemCount;

    protected OnLoadMoreListener currentQuery;
    protected LinearLayoutManager layoutManager;
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisibleItems;

    private boolean loading = false;
    private boolean isPullRefreshing = false;
    private boolean isInfiniteScroll;

    protected NetworkHandler handler;

    /**
     * True when the visible window is within one screen of the end; e.g. 5 visible, first visible
     * at 12, 20 items: 17 >= 15, so true.
     */
    private boolean isOnePageFromTheBottom() {
        return (visibleItemCount + pastVisibleItems) >= (totalItemCount - visibleItemCount);
    }

    /**
     * Compares the count at the last request with the current count minus two screens. With the
     * last request at 20 items, now 40 items and 5 visible, 20 >= 30 is false, so loading may go
     * on; if no items arrived, 20 >= 10 is true and requests stop.
     */
    protected boolean reachedBottom() {
        return previousTotalItemCount >= (totalItemCount - (2 * visibleItemCount));
    }

    public abstract void cancelNetworkRequests();

    protected void addInfiniteScroll() {
        isInfiniteScroll = true;
        handler = new NetworkHandler();
        // Each scroll refreshes the counters from layoutManager. A page is requested only with
        // network, no pending request, near the end and after growth; previousTotalItemCount keeps
        // the count at request time for reachedBottom.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (DEBUG) Log.d(TAG, "VisibleItemCount:" + visibleItemCount + " totalItemCount:" + totalItemCount + " pastVisibleItems:" + pastVisibleItems);
                if (handler.hasNetwork() && !loading && isOnePageFromTheBottom() && !reachedBottom()) {
                    loading = true;
                    currentQuery.onLoadMore();
                    previousTotalItemCount = totalItemCount;
                }
            }
        });
    }

    public boolean canPullRefresh() {
        // With network the second operand is true whatever loading is, so the result depends only
        // on network.
        return (handler != null && handler.hasNetwork() && !loading) || handler.hasNetwork();
    }

    public int getTotalItemCount() {
        return totalItemCount;
    }

    public boolean isInfiniteScroll() {
        return isInfiniteScroll;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onComplete(Iterable result) {
        setLoadingCompleted();
        if (isPullRefreshing) {
            reset();
            isPullRefreshing = false;
        }
    }

    @Override
    public void onComplete(RetrofitError error) {
        setLoadingCompleted();
        if (isPullRefreshing) {
            reset();
            isPullRefreshing = false;
        }
    }

    protected void onNetworkConnectionLost() {

    }

    public void pullToRefresh() {
        // Zeroing totalItemCount makes the subclass's onLoadMore ask for offset 0; the adapter
        // reset waits for onComplete.
        loading = true;
        isPullRefreshing = true;
        pastVisibleItems = totalItemCount = 0;
        currentQuery.onLoadMore();
    }

    public void reset() {
        getAdapter().clear();
        visibleItemCount = totalItemCount = pastVisibleItems = previousTotalItemCount = 0;
    }

    public void setCurrentQuery(OnLoadMoreListener iCurrentQuery) {
        // Clears the adapter and counters and lets the subclass stop in-flight work. It then marks
        // loading before asking the new listener for its first page, so scroll events cannot send
        // a second request in the meantime.
        reset();
        cancelNetworkRequests();
        loading = true;
        currentQuery = iCurrentQuery;
        currentQuery.onLoadMore();
    }

    public void setLoadingCompleted() {
        loading = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // addInfiniteScroll registers a new handler with each view.
        ForbesApplication.getBus().unregister(handler);
    }

    /**
     * addInfiniteScroll creates one per view; its constructor registers it on the application bus
     * and onDestroyView unregisters it.
     */
    class NetworkHandler {

        public NetworkHandler() {
            ForbesApplication.getBus().register(this);
        }

        public boolean hasNetwork() {
            return NetworkUtil.TYPE_NOT_CONNECTED != NetworkUtil.getConnectivityStatus(getActivity());
        }

        @Subscribe
        public void onNetworkChangedEvent(NetworkChangedReceiver.NetworkChangedEvent event) {
            // Any connectivity change clears the loading flag so scrolling can request again; a
            // loss also calls the subclass hook.
            loading = false;
            if (!event.hasNetwork){
                onNetworkConnectionLost();
            }
        }
    }
}
