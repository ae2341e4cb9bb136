/*
 * Shows notifications stored in Realm, newest first, and loads more of them a page at a time as
 * the list scrolls. onLoadMore asks the user service for a page. getList's callback drops entries
 * without content and saves the rest. onComplete then upserts each notification and its content's
 * user in one transaction. refreshUI re-reads the Realm query into the adapter and shows the
 * empty-list message when nothing is stored. A FragmentReselectedEvent for the notifications tab
 * scrolls back to the top.
 */
package com.tellatro.under30.fragment;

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
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.ListAdapter;
import com.tellatro.under30.adapter.NotificationsAdapter;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.event.FragmentReselectedEvent;
import com.tellatro.under30.model.Notification;
import com.tellatro.under30.utils.realm.RealmUtils;

import io.realm.RealmResults;

import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * NotificationFragment Handles the notification data
 */
public class NotificationFragment extends InfiniteScrollFragment<Notification>
    implements OnLoadMoreListener {

  /**
   * Set as the root view's tag in onCreateView.
   */
  private static String TAG = "NotificationFragment";

  private NotificationsAdapter adapter;
  private LinearLayout emptyListMessage;
  private SwipeRefreshLayout swipeRefreshLayout;
  private TextView textEmptyMessage;
  private String userId = "";

  public static NotificationFragment newInstance() {
    NotificationFragment fragment = new NotificationFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * No request cancellation is done here.
   */
  @Override public void cancelNetworkRequests() {
  }

  @Override protected ListAdapter<Notification> getAdapter() {
    return adapter;
  }

  /**
   * Uses an Iterator to remove entries during the loop, which a for-each loop cannot do. Entries
   * with null content are dropped so that onComplete can read each one's content user. Saving
   * happens only while an adapter exists.
   */
  @Override protected Callback<List<Notification>> getList() {

    return CancelableRequestFactory.callback(new Callback<List<Notification>>() {
      @Override public void failure(RetrofitError error) {
        onComplete(error);
      }

      @Override public void success(List<Notification> userNotifications, Response response) {
        Iterator<Notification> it = userNotifications.iterator();
        while (it.hasNext()) {
          Notification current = it.next();
          if (current.getContent() == null) {
            it.remove();
          }
        }
        if (getAdapter() != null) {
          RealmUtils.get().save(userNotifications);
          getAdapter().notifyDataSetChanged();
        }
        onComplete(userNotifications);
      }
    }, getClass());
  }

  /**
   * Every stored notification, with no filter by user, sorted by dateCreated descending because
   * the second argument is false.
   */
  @Override protected RealmResults<Notification> getQuery() {
    return realm.where(Notification.class)
        .findAllSorted("dateCreated", false);
  }

  /**
   * Updates each notification's content user and upserts the whole page inside one write
   * transaction. This relies on getList having removed entries with null content.
   */
  @Override public void onComplete(Iterable iterable) {
    super.onComplete(iterable);
    swipeRefreshLayout.setRefreshing(false);
    ForbesApplication.getRealm().beginTransaction();
    List<Notification> notifications = (List<Notification>) iterable;
    for (int i = 0; i < notifications.size(); i++) {
      RealmUtils.get().update(notifications.get(i).getContent().getUser());
    }
    ForbesApplication.getRealm().copyToRealmOrUpdate(iterable);
    ForbesApplication.getRealm().commitTransaction();

    refreshUI();
  }

  /**
   * On failure, only stops the spinner and redraws whatever is cached.
   */
  @Override public void onComplete(RetrofitError error) {
    swipeRefreshLayout.setRefreshing(false);
    refreshUI();
  }

  /**
   * userId stays empty when no user is signed in, and onLoadMore then sends no request.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (ForbesApplication.getClient().getCurrentUser() != null) {
      userId = ForbesApplication.getClient().getCurrentUser().getId();
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_notifications, container, false);
    view.setTag(TAG);

    recyclerView = (RecyclerView) view.findViewById(R.id.frag_notifications_list);
    swipeRefreshLayout =
        (SwipeRefreshLayout) view.findViewById(R.id.frag_notifications_swipe_layout);
    emptyListMessage = (LinearLayout) view.findViewById(R.id.notification_list_empty);
    textEmptyMessage = (TextView) view.findViewById(R.id.notification_empty_messaage);

    textEmptyMessage.setTypeface(
        ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

    // Takes the last visible position from any existing layout manager before it is replaced;
    // otherwise the position is 0.
    int scrollPosition = 0;
    if (recyclerView.getLayoutManager() != null) {
      scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
    }

    adapter = new NotificationsAdapter();
    layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.scrollToPosition(scrollPosition);
    recyclerView.setAdapter(adapter);

    // Pull to Refresh
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        if (!canPullRefresh()) {
          swipeRefreshLayout.setRefreshing(false);
          Toast.makeText(getActivity(), "No network connection.", Toast.LENGTH_SHORT).show();
        } else {
          pullToRefresh();
        }
      }
    });

    addInfiniteScroll();
    setCurrentQuery(this);
    // Cached notifications appear at once, before any page is requested.
    refreshUI();

    return view;
  }

  @Subscribe public void onFragmentSelected(FragmentReselectedEvent event) {
    // Position 3 is the notifications tab. Reselecting it scrolls to the top, other positions are
    // ignored, and nothing happens before the view exists.
    int NOTIFICATIONS_TAB = 3;
    if (event.position == NOTIFICATIONS_TAB && recyclerView != null) {
      recyclerView.smoothScrollToPosition(0);
    }
  }

  @Override public void onLoadMore() {
    // Pages hold 20 items, with the offset equal to the items already loaded.
    NotificationFilter notificationFilter = new NotificationFilter();
    notificationFilter.limit = 20;
    notificationFilter.offset = getTotalItemCount();

    if (!userId.isEmpty()) {
      client.getUserService().getNotifications(userId, notificationFilter, getList());
    }
  }

  protected void onNetworkConnectionLost() {
    super.onNetworkConnectionLost();
    swipeRefreshLayout.setRefreshing(false);
  }

  /**
   * Clears the adapter and refills it from the query; zero results show the empty-list message and
   * hide it otherwise.
   */
  public void refreshUI() {
    List notifications = getQuery();
    adapter.clear();
    adapter.setItems(notifications);
    adapter.notifyDataSetChanged();

    emptyListMessage.setVisibility(notifications.size() <= 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Paging parameters sent with the notifications request; toString writes limit and offset as
   * JSON through the client's Gson, for example offset 40 after two pages.
   */
  public class NotificationFilter {
    int limit;
    int offset;

    @Override public String toString() {
      return client.getGson().toJson(this);
    }
  }
}
