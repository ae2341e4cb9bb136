/*
 * Shows one member's profile header above a paged list of that member's posts, for the user id
 * passed in the host activity's intent. fetchUser asks the user service for the profile and
 * upserts it into Realm, then displayUser reads it back from Realm. Posts arrive through
 * onLoadMore and getList, are saved as profile posts, and are shown from getQuery by refreshUI. A
 * progress dialog opens on the first profile load, and displayUser, refreshUI or the error handler
 * dismiss it. A RefreshMemberProfileEvent on the bus reloads the profile without that dialog.
 */
package com.tellatro.under30.fragment;

import android.app.ProgressDialog;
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

import com.squareup.otto.Subscribe;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.ListAdapter;
import com.tellatro.under30.adapter.MemberAdapter;
import com.tellatro.under30.data.CancelableCallback;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.event.RefreshMemberProfileEvent;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.ProfilePost;
import com.tellatro.under30.model.ProfileUser;
import com.tellatro.under30.model.RecentFilter;
import com.tellatro.under30.model.SocialMediaToken;
import com.tellatro.under30.utils.NetworkUtil;
import com.tellatro.under30.utils.Utils;

import io.realm.RealmResults;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Member Profile Screen - Handles the data to show users profile screen
 */
public class MemberFragment extends InfiniteScrollFragment<Post> implements OnLoadMoreListener {

  public static final String INTENT_USER_NAME = "userName";
  private static final String TAG = MemberFragment.class.getSimpleName();
  /**
   * Intent extra key that onActivityCreated reads to learn which member to show.
   */
  public static String INTENT_USER_ID = "userId";
  private MemberAdapter adapter;
  private ProgressDialog progressDialog;
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Empty until onActivityCreated copies it from the intent; every Realm query and service request
   * in this class filters by it.
   */
  private String userId = "";
  /**
   * Set only by onEvent and never cleared, so after the first bus refresh fetchUser stops opening
   * the progress dialog.
   */
  private boolean updatedUser = false;

  /**
   * Used when the intent carries no user id; pressing OK finishes the host activity.
   */
  private void displayErrorDialog() {
    Utils.showOkDialog(getActivity(), getString(R.string.member_activity_profile_error),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            MemberFragment.this.getActivity().finish();
          }
        });
  }

  /**
   * Reads the profile from Realm rather than from the response, so the same path serves success,
   * failure and offline loads, each showing whatever is cached.
   */
  private void displayUser() {
    ProfileUser user = getUserQuery();

    // When the stored token has the edit-handle flag set, the cached profile's handle is
    // overwritten with "@" plus the token username. For example, "jane" becomes "@jane". This
    // applies only to the signed-in member's own profile.
    SocialMediaToken localToken = realm.where(SocialMediaToken.class).contains("name", "Twitter").findFirst();
    if (user != null && localToken != null && localToken.getEditHandle() && userId.equals(client.getCurrentUser().getId())) {
      // Realm objects can only be changed inside a write transaction.
      ForbesApplication.getRealm().beginTransaction();
      user.setTwitter("@" + localToken.getUsername());
      ForbesApplication.getRealm().commitTransaction();
    }

    if (user == null) {
      showNotFound();
    } else if (getActivity() != null) {
      adapter.setUser(user);
      adapter.notifyDataSetChanged();
      hideProgressDialog();
    }
  }

  private void hideProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Stops the refresh spinner and reloads the adapter from the Realm query; an empty result leaves
   * the adapter's current items in place.
   */
  private void refreshUI() {
    swipeRefreshLayout.setRefreshing(false);
    List list = getQuery();

    if (list != null && list.size() > 0) {
      adapter.clear();
      adapter.setItems(list);
      adapter.notifyDataSetChanged();
    }
    hideProgressDialog();
  }

  private void showNotFound() {
    if (getActivity() != null) {
      Utils.showOkDialog(getActivity(), "Could not find user",
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              MemberFragment.this.getActivity().finish();
            }
          });
    }
  }

  /**
   * Here cancelling only stops the refresh spinner.
   */
  @Override public void cancelNetworkRequests() {
    swipeRefreshLayout.setRefreshing(false);
  }

  /**
   * When offline, goes straight to displayUser with cached data. Otherwise both callbacks end in
   * displayUser, and on success the profile is upserted first so that displayUser's query finds
   * it.
   */
  public void fetchUser() {
    if (NetworkUtil.getConnectivityStatus(getActivity()) != NetworkUtil.TYPE_NOT_CONNECTED) {

      if (!updatedUser) {
        progressDialog = ProgressDialog.show(getActivity(), "Loading..", "Please wait", true);
      }

      client.getUserService()
          .getUserProfile(userId, new Callback<ProfileUser>() {
            @Override public void failure(RetrofitError error) {
              displayUser();
            }

            @Override public void success(ProfileUser user, Response response) {
              realm.beginTransaction();
              realm.copyToRealmOrUpdate(user);
              realm.commitTransaction();
              displayUser();
            }
          });
    } else {
      displayUser();
    }
  }

  protected ListAdapter getAdapter() {
    return adapter;
  }

  /**
   * On success each post is flagged as a profile post while it is saved, then onComplete
   * re-renders from Realm; a failure goes to onComplete(error).
   */
  @Override public CancelableCallback<List<ProfilePost>> getList() {
    return CancelableRequestFactory.callback(new Callback<List<ProfilePost>>() {
      @Override public void failure(RetrofitError error) {
        MemberFragment.this.onComplete(error);
      }

      @Override public void success(List<ProfilePost> profilePosts, Response response) {
        Utils.saveProfilePosts(profilePosts, new Utils.ItemCallback<ProfilePost>() {
          @Override public void func(ProfilePost post, int index, List<ProfilePost> items) {
            post.setIsProfilePost(true);
          }
        });
        MemberFragment.this.onComplete(profilePosts);
      }
    }, getClass());
  }

  /**
   * All stored profile posts for this member, matched on userId.
   */
  @Override public RealmResults<ProfilePost> getQuery() {
    return realm.where(ProfilePost.class).equalTo("userId", userId).findAll();
  }

  public ProfileUser getUserQuery() {
    return ForbesApplication.getRealm()
        .where(ProfileUser.class)
        .equalTo("id", userId)
        .findFirst();
  }

  /**
   * userId must be read from the intent before fetchUser and the queries run, since they all
   * filter by it.
   */
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    View view = getView();
    Intent intent = getActivity().getIntent();
    if (intent.hasExtra(INTENT_USER_ID)) {
      userId = intent.getStringExtra(INTENT_USER_ID);
    } else {
      displayErrorDialog();
    }

    recyclerView = (RecyclerView) view.findViewById(R.id.fragment_member_profile_full);
    swipeRefreshLayout =
        (SwipeRefreshLayout) view.findViewById(R.id.fragment_member_profile_refresh);

    // Takes the last visible position from any existing layout manager before a new one replaces
    // it; on first creation there is none, so it stays 0.
    int scrollPosition = 0;
    if (recyclerView.getLayoutManager() != null) {
      scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
    }

    adapter = new MemberAdapter();
    layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.scrollToPosition(scrollPosition);
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(adapter);
    recyclerView.setBackgroundColor(Color.parseColor("#e1e2e3"));

    // Pull to Refresh
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      // When online, a pull reloads both the post list and the profile.
      @Override public void onRefresh() {
        if (!canPullRefresh()) {
          swipeRefreshLayout.setRefreshing(false);
          Toast.makeText(getActivity(), "No network connection.", Toast.LENGTH_SHORT).show();
        } else {
          pullToRefresh();
          fetchUser();
        }
      }
    });

    setCurrentQuery(this);
    addInfiniteScroll();
    fetchUser();
  }

  /**
   * Lets the base class handle the items first, then redraws from Realm.
   */
  @Override public void onComplete(Iterable items) {
    super.onComplete(items);
    refreshUI();
  }

  /**
   * The error path still shows cached posts; unlike refreshUI it adds them without clearing the
   * adapter first.
   */
  @Override public void onComplete(RetrofitError error) {
    super.onComplete(error);
    swipeRefreshLayout.setRefreshing(false);

    List list = getQuery();
    if (list != null && list.size() > 0) {
      adapter.setItems(list);
      adapter.notifyDataSetChanged();
    }

    hideProgressDialog();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration lets onEvent receive RefreshMemberProfileEvent posts.
    bus.register(this);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_member_profile, container, false);
    view.setTag(TAG);
    return view;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    bus.unregister(this);
    // Dismissing here keeps the progress dialog from outliving the view.
    hideProgressDialog();
  }

  /**
   * Reloads only the profile, not the posts, and without a progress dialog, because updatedUser is
   * set before fetchUser runs.
   */
  @Subscribe public void onEvent(RefreshMemberProfileEvent event) {
    if (!canPullRefresh()) {
      swipeRefreshLayout.setRefreshing(false);
      Toast.makeText(getActivity(), "No network connection.", Toast.LENGTH_SHORT).show();
    } else {
      updatedUser = true;
      fetchUser();
    }
  }

  /**
   * Pages hold 20 items. The offset is the number of items already loaded, so after 40 the
   * next request asks from offset 40.
   */
  @Override public void onLoadMore() {
    RecentFilter filter = new RecentFilter();
    filter.limit = 20;
    filter.offset = getTotalItemCount();

    // The page is delivered to the getList callback.
    client.getUserService().getFeed(userId, filter, getList());
  }

  protected void onNetworkConnectionLost() {
    super.onNetworkConnectionLost();
    swipeRefreshLayout.setRefreshing(false);
  }

  /**
   * Redraws posts from Realm so changes made while the fragment was paused appear.
   */
  @Override public void onResume() {
    super.onResume();
    refreshUI();
  }
}
