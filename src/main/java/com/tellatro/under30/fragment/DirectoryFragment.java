/*
 * Shows directory members in a two-column grid that is always filled from the local Realm
 * database. Which members appear depends on one shared QueryState holding a search name and a
 * category, location or badge filter. Search edits and bus-posted QueryState events go through
 * setState, which merges them into that state, relabels the filter button and passes a new
 * load-more listener to setCurrentQuery. That listener picks the server endpoint. Server pages are
 * copied into Realm by the getList callback, and onComplete then re-runs getQuery to refill the
 * adapter. Separate matches and sponsors flags narrow the local query and choose the endpoints
 * used by the fragment's own onLoadMore.
 */
package com.tellatro.under30.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.DirectoryAdapter;
import com.tellatro.under30.adapter.DirectoryFilter;
import com.tellatro.under30.adapter.ListAdapter;
import com.tellatro.under30.data.BadgeCategoriesLoader;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.data.IUserApi;
import com.tellatro.under30.data.IndustryCategoriesLoader;
import com.tellatro.under30.data.LocationCategoriesLoader;
import com.tellatro.under30.data.MainCategoriesLoader;
import com.tellatro.under30.event.FragmentReselectedEvent;
import com.tellatro.under30.event.TabDragEvent;
import com.tellatro.under30.model.BadgeYears;
import com.tellatro.under30.model.Badges;
import com.tellatro.under30.model.DirectoryUser;
import com.tellatro.under30.model.ElemMatch;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.Location;
import com.tellatro.under30.model.RecentFilter;
import com.tellatro.under30.model.SavedMatchDirectory;
import com.tellatro.under30.model.Where;
import com.tellatro.under30.utils.FieldApiFilter;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.realm.RealmUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DirectoryFragment extends InfiniteScrollFragment<DirectoryUser> implements OnLoadMoreListener {
   private static final String TAG = DirectoryFragment.class.getSimpleName();

   /**
    * Page size for every paged request. Each call passes getTotalItemCount() as the offset, so
    * after 100 loaded items the next request asks for 50 starting at 100.
    */
   private static final int QUERY_LIMIT = 50;

   private DirectoryAdapter adapter;
   private EditText searchField;
   private LinearLayout focusLayout;
   private Toolbar toolbar;
   private LinearLayout emptyDirectoryImage;
   private TextView emptyMessage;

   private Button showCategories;
   /**
    * Label shown when no real filter is set. Its length of 6 also caps the filter name while the
    * search field has focus.
    */
   private final String defaultCategoriesButtonText = "FILTER";

   /**
    * The single mutable query state. It starts with ALL_MEMBERS, which hasFilter treats as no
    * filter, so the fragment starts in the default state. setState merges into this object rather
    * than replacing it.
    */
   private QueryState query = new QueryState(DirectoryFilter.ALL_MEMBERS);

   public static DirectoryFragment newInstance() {
      DirectoryFragment directory = new DirectoryFragment();
      directory.setArguments(new Bundle());

      return directory;
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.fragment_directory, container, false);
      view.setTag(TAG);

      searchField = (EditText)view.findViewById(R.id.directory_search_field);
      showCategories = (Button)view.findViewById(R.id.directory_filter_button);
      focusLayout = (LinearLayout)view.findViewById(R.id.directory_focus_grabber);
      recyclerView = (RecyclerView)view.findViewById(R.id.frag_directory_list);
      toolbar = (Toolbar)view.findViewById(R.id.directory_toolbar);
      emptyDirectoryImage = (LinearLayout)view.findViewById(R.id.frag_member_directory_empty);
      emptyMessage = (TextView)view.findViewById(R.id.directory_empty_message);

      emptyMessage.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

      // Reads the last visible position from any layout manager the inflated list already has,
      // before the two-column grid replaces it. If there is no layout manager, the list starts at
      // position 0.
      final int scrollPosition = recyclerView.getLayoutManager() != null ? ((GridLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition() : 0;
      adapter = new DirectoryAdapter();
      layoutManager = new GridLayoutManager(getActivity(), 2);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.scrollToPosition(scrollPosition);
      recyclerView.setAdapter(adapter);
      recyclerView.setHasFixedSize(true);
      searchField.setHintTextColor(getResources().getColor(R.color.secondary_text_default_material_dark));

      // Binds listeners and scrolling that use the views found above, so it must run after the
      // findViewById calls.
      categoryButtonFeatureFlag();
      // Registered here and unregistered in onDestroyView, so the @Subscribe handlers, which touch
      // searchField and recyclerView, only run while the view exists.
      bus.register(this);

      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();

      bus.unregister(this);
   }

   @Override
   public void onStart() {
      super.onStart();
      // Fills the list from data already cached in Realm without waiting for any request.
      refreshUI(null);
   }

   /**
    * The location category is always added, while the industry and badge categories depend on
    * stored feature flags. After that, this method also installs scrolling, search and touch
    * listeners and hides the toolbar in matches mode.
    */
   private void categoryButtonFeatureFlag() {
      MainCategoriesLoader categoryLoader = MainCategoriesLoader.create(showCategories, getActivity());
      addIndustryCategoriesLoader(categoryLoader);
      addBadgeCategoriesLoader(categoryLoader);

      // Add the location category to the category buttons
      categoryLoader.addChildLoader(LocationCategoriesLoader.create(getActivity()));

      // Until the first setState call replaces it, the fragment's own onLoadMore is the load-more
      // listener.
      setCurrentQuery(this);
      addInfiniteScroll();
      bindSearchListeners();
      bindHideKeyboardSwipe();

      setToolbarHidden(isMatches());
   }

   private void addIndustryCategoriesLoader(MainCategoriesLoader categoryLoader) {
      // Reads the first stored FeatureFlags row. If no row is stored, or the flag is off, no
      // industry category is offered.
      FeatureFlags featureFlags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();

      if (featureFlags != null && featureFlags.isMemberDirectoryCategory()) {
         // Add the industry category to the category buttons
         categoryLoader.addChildLoader(IndustryCategoriesLoader.create(getActivity()));
      }
   }

   private void addBadgeCategoriesLoader(MainCategoriesLoader categoryLoader){

      // Same rule as for industries: without a stored FeatureFlags row, or with the flag off, no
      // badge category is offered.
      FeatureFlags featureFlags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();

      if(featureFlags != null && featureFlags.isMemberDirectoryBadgesFilterButton()){
         categoryLoader.addChildLoader(BadgeCategoriesLoader.create(getActivity()));
      }
   }

   private void bindHideKeyboardSwipe() {
      // Any touch on the list hides the keyboard and moves focus to focusLayout. The search field
      // then loses focus, and its focus listener restores the full filter label.
      recyclerView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(final View v, final MotionEvent event) {
            forceHideKeyboard();
            focusLayout.requestFocus();

            // Returning false leaves the touch unconsumed, so the list still handles it.
            return false;
         }
      });
   }

   private void setToolbarHidden(final boolean hidden) {
      // Returns without effect when the toolbar has not been bound.
      if (toolbar == null) {
         return;
      }

      toolbar.setVisibility(hidden ? View.GONE : View.VISIBLE);
   }

   private void bindSearchListeners() {
      searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(final View view, final boolean hasFocus) {
            // Relabels the filter button on every focus change, shortened while focused and full
            // otherwise.
            updateCategoriesButton(hasFocus);

            if (hasFocus) {
               ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Member Directory Search Table Cell Selected", "Tap", "Search Table Cell"));
            }
         }
      });

      searchField.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Not used at the moment
         }

         @Override
         public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Not used at the moment
         }

         @Override
         public void afterTextChanged(final Editable s) {
            // Every edit posts a name-only state. Its filter is null, so setState keeps the
            // current filter. Clearing the field stores an empty name, which hasSearchName treats
            // as no name.
            setState(new QueryState(s.toString()));
         }
      });
   }

   private void updateCategoriesButton(final boolean hasFocus) {
      // Without a usable filter name the button label is left unchanged.
      if (query == null || query.filter == null || query.filter.toString() == null) {
         return;
      }

      final String filterName = query.filter.toString();

      // With a real filter, the label is its name in upper case. While the field has focus, the
      // name is first passed through Utils.addEllipses with the default label's length. An
      // analytics event is sent with the resulting label.
      if (query.hasFilter()) {
         if (hasFocus) {
            final String ellipsized = Utils.addEllipses(filterName, defaultCategoriesButtonText.length());
            showCategories.setText(ellipsized.toUpperCase());
         } else {
            showCategories.setText(filterName.toUpperCase());
         }

         ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder(showCategories.getText() + " Selected", "Tap", "Table Cell"));
      } else {
         // ALL_MEMBERS, or no filter, resets the label to the default and reports an All Members
         // selection.
         ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("All Members Selected", "Tap", "All Members"));
         showCategories.setText(defaultCategoriesButtonText.toUpperCase());
      }
   }

   private void forceHideKeyboard() {
      ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
         .hideSoftInputFromWindow(searchField.getWindowToken(), 0);
   }

   // Query state holding the category/filter type
   // and the searchString if present
   public static class QueryState {
      /**
       * A null filter or search name in a posted state means keep the current value when it
       * reaches setState.
       */
      DirectoryFilter.CategoryFilter filter = null;
      String searchName = null;
      /**
       * Set by setState when the category is "speakers" in any case. sendQuery clears it after
       * issuing a plain speaker request.
       */
      boolean isSpeaker = false;

      public QueryState(final DirectoryFilter.CategoryFilter filter) {
         this(filter, null);
      }

      public QueryState(final String searchName) {
         this(null, searchName);
      }

      public QueryState(final DirectoryFilter.CategoryFilter filter, final String searchName) {
         this.filter = filter;
         this.searchName = searchName;
      }

      public void setFilter(final DirectoryFilter.CategoryFilter filter) {
         this.filter = filter;
      }

      public void setIsSpeaker(final boolean isSpeaker) {
         this.isSpeaker = isSpeaker;
      }

      public void setSearchName(final String searchName) {
         this.searchName = searchName;
      }

      public boolean hasFilter() {
         // ALL_MEMBERS counts as no filter.
         return filter != null && !filter.equals(DirectoryFilter.ALL_MEMBERS);
      }

      public boolean hasSearchName() {
         // An empty string counts as no search name.
         return searchName != null && !searchName.isEmpty();
      }

      public boolean isDefaultState() {
         return !hasFilter() && !hasSearchName();
      }

      public boolean isNameSearch() {
         return !hasFilter() && hasSearchName();
      }

      public boolean isCategorySearch() {
         // A category search also requires that there be no search name.
         return hasFilter() && !hasSearchName() && filter.getCategory() != null;
      }

      public boolean isLocationSearch() {
         return hasFilter() && filter.getLocation() != null;
      }

      public boolean isBadgeType(){
         // Reads the badge from filter, so callers in this class reach it through isBadgesSearch
         // after hasFilter has passed.
         return filter.getBadge() != null;
      }

      public boolean isBadgesSearch(){
         return hasFilter() && isBadgeType();
      }

      public boolean isBadgesAndYearSearch(){
         // The badge "30 under 30", in any case, is the one badge that also matches on a year.
         return isBadgesSearch() && filter.getBadge().equalsIgnoreCase("30 under 30");
      }

      public boolean isCategoryAndNameSearch() {
         return hasFilter() && hasSearchName();
      }

      public boolean isRegionSearch() {
         return hasFilter() && filter.getType() == DirectoryFilter.FilterType.LOCATION;
      }

      public boolean isRegionCountrySearch() {
         // For a LOCATION filter, no states list means a country-level search. If neither states
         // nor countries are set, this and isRegionStateSearch are both true.
         return isRegionSearch() && filter.getStates() == null;
      }

      public boolean isRegionStateSearch() {
         return isRegionSearch() && filter.getCountries() == null;
      }

      public boolean isSpeaker(){
         return isSpeaker;
      }

      public boolean isSponsorType(){
         // Compares the filter's display string case-sensitively with "Sponsors". getQuery uses
         // the result to choose the sort order.
         if (filter.toString().equals("Sponsors")) {
            return true;
         } else {
            return false;

         }
      }
   }

   /**
    * Ignores its argument and reloads from Realm, so the grid shows the local database rather than
    * the response itself.
    */
   private void refreshUI(final Iterable<DirectoryUser> ignored) {
      users = getQuery();

      // The empty image is only hidden here when at least one user matches.
      if (users.size() > 0){
         emptyDirectoryImage.setVisibility(View.GONE);
      }

      adapter.clear();
      adapter.setItems(users);
      adapter.notifyDataSetChanged();

      // The toolbar is hidden in both matches and sponsors mode.
      setToolbarHidden(isMatches() || isSponsors());
   }

   @Subscribe
   public void onFragmentSelected(final FragmentReselectedEvent event) {
      // Only reselection events with position 1 scroll the list back to the top.
      if (event.position == 1 && recyclerView != null) {
         recyclerView.scrollToPosition(0);
      }
   }

   @Subscribe
   public void onTabDragEvent(final TabDragEvent event) {
      // Dragging between tabs hides the keyboard.
      forceHideKeyboard();
   }

   @Subscribe
   public void setState(final QueryState state) {
      // A state whose filter has a null display name is ignored entirely.
      if (state.filter != null && state.filter.toString() == null) {
         return;
      }

      // Only non-null fields overwrite the held query, so picking a filter keeps the typed name
      // and typing keeps the filter.
      if (state.filter != null) {
         query.setFilter(state.filter);
      }

      if (state.searchName != null) {
         query.setSearchName(state.searchName);
      }

      // Only sets the speaker flag. Choosing another filter does not clear it here.
      if(state.filter !=null && state.filter.getCategory() != null && state.filter.getCategory().equalsIgnoreCase("speakers")) {
         query.setIsSpeaker(true);
      }

      updateCategoriesButton(searchField.hasFocus());

      // Requests new data first, then returns the list to the top for the new result set.
      sendQuery();
      recyclerView.scrollToPosition(0);
   }

   public static class RegionFilter {
      public String order;
      public Where where;
      public int limit;
      public int offset;

      @Override
      public String toString() {
         // Serializes the whole object to JSON with the client's Gson instance.
         return ForbesApplication.getClient().getGson().toJson(this);
      }
   }

   /**
    * Request body for getUsersByFilter. The limit and offset set in getDirectoryFilterFromQuery
    * are inherited from RecentFilter.
    */
   public class DirectorySearchFilter extends RecentFilter {
      String order;
      Where where;
      FieldApiFilter fields;
   }

   private void sendQuery() {
      // Don't attempt to make a network calls if the connection is unavailable
      if (handler != null && !handler.hasNetwork()) {
         refreshUI(null);
         return;
      }

      setCurrentQuery(new OnLoadMoreListener() {
         // Passed as the case option to the name endpoints.
         final String ignoreCaseParam = "i";

         IUserApi userApi = client.getUserService();

         @Override
         public void onLoadMore() {
            // Branches are tried in order and the first match wins. For example, typing "ann" with
            // no filter reaches isNameSearch, and getUsersByName receives the name three times.
            // Any real filter goes to the single getUsersByFilter request.
            if (query.isDefaultState()) {
               userApi.getUsers(getTotalItemCount(), QUERY_LIMIT, getList());
            } else if (query.hasFilter()) {
               userApi.getUsersByFilter(getDirectoryFilterFromQuery(), getList());
            } else if(query.isSpeaker() && query.isCategoryAndNameSearch()) {
               userApi.getSpeakerByName(getTotalItemCount(), QUERY_LIMIT, query.searchName, ignoreCaseParam, getList());
            } else if(query.isSpeaker() ) {
               userApi.getSpeaker(getTotalItemCount(), QUERY_LIMIT, getList());
               // Cleared after the request is sent, so later loads fall through to the other
               // branches.
               query.setIsSpeaker(false);
            } else if(query.isCategoryAndNameSearch() && query.searchName.equalsIgnoreCase("sponsors")){
               userApi.getSponsors(getTotalItemCount(), QUERY_LIMIT, getList());
            } else if(query.isNameSearch() && query.searchName.equalsIgnoreCase("sponsors")) {
               userApi.getSponsorsByName(getTotalItemCount(), QUERY_LIMIT, query.searchName, ignoreCaseParam, getList());
            } else if (query.isNameSearch()) {
               userApi.getUsersByName(getTotalItemCount(), QUERY_LIMIT, query.searchName, query.searchName, query.searchName, getList());
            } else if (query.isBadgesAndYearSearch()){
               userApi.getUsersByBadgesAndYear(getTotalItemCount(), QUERY_LIMIT, query.filter.getCategory(), query.filter.getYear(), getList());
            } else if (query.isBadgesSearch()){
               userApi.getUsersByBadges(getTotalItemCount(), QUERY_LIMIT, query.filter.getCategory(), getList());
            } else if (query.isCategorySearch()) {
               userApi.getUsersByCategory(getTotalItemCount(), QUERY_LIMIT, query.filter.getCategory(), getList());
            } else if (query.isCategoryAndNameSearch()) {
               userApi.getUsersByCategoryAndName(getTotalItemCount(), QUERY_LIMIT, query.filter.getCategory(), query.searchName, query.searchName, query.searchName, getList());
            } else {
               // Logged when none of the branches applies, in which case no request is made.
               com.crashlytics.android.Crashlytics.log("DirectoryFragment: Unexpected filter case");
            }
         }
      });
   }

   @Override
   public void onComplete(final Iterable response) {
      // Success and failure both end loading and refresh from Realm, so a failed request still
      // shows cached users.
      setLoadingCompleted();
      refreshUI(null);
   }

   @Override
   public void onComplete(RetrofitError error) {
      setLoadingCompleted();
      refreshUI(null);
   }

   @Override
   protected ListAdapter getAdapter() {
      return adapter;
   }

   @Override
   protected Callback<List<DirectoryUser>> getList() {
      // Wraps the callback through CancelableRequestFactory with this class. Successful pages are
      // written with copyToRealmOrUpdate, so users already stored are updated rather than
      // duplicated.
      return CancelableRequestFactory.callback(new Callback<List<DirectoryUser>>() {
         @Override
         public void failure(final RetrofitError error) {
            onComplete(error);
         }

         @Override
         public void success(final List<DirectoryUser> result, final Response response) {
            // Store the received users locally before refreshing the list
            ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
               @Override
               public void execute(final Realm transactionRealm) {
                  transactionRealm.copyToRealmOrUpdate(result);
                  // Called from inside the transaction body, after the copy.
                  onComplete(result);
               }
            });
         }
      }, getClass());
   }

   /**
    * The latest getQuery result, set by refreshUI.
    */
   private List<DirectoryUser> users;

   @Override
   protected RealmResults<DirectoryUser> getQuery() {
      // Each condition added below is ANDed with the others.
      RealmQuery<DirectoryUser> realmQuery = realm.where(DirectoryUser.class);


      if (query.hasSearchName()) {
         // A case-insensitive substring match on fullName, organization or title. The group keeps
         // these ORs from mixing with the later conditions.
         realmQuery.beginGroup().contains("fullName", query.searchName, false).or()
            .contains("organization", query.searchName, false).or()
            .contains("title", query.searchName, false).endGroup();
      }

      // If a filter is present, get users that are filtered
      if (query.hasFilter() && query.isBadgesAndYearSearch()) {
         // A "30 under 30" filter must match both the badge name and the year through the _badges
         // link. Any other badge matches on its name only.
         realmQuery.equalTo("_badges.name", query.filter.getBadge());
         realmQuery.equalTo("_badges.year", query.filter.getYear());
      } else if(query.hasFilter() && query.isBadgesSearch()) {
         realmQuery.equalTo("_badges.name", query.filter.getBadge());
      }
      // Category equality is added whenever the filter has a category, alongside any badge or
      // location conditions.
      if (query.hasFilter() && query.filter.getCategory() != null){
         realmQuery.equalTo("category", query.filter.getCategory());
      }
      if (query.isLocationSearch()) {
         final Location location = query.filter.getLocation();
         // Only non-empty location parts are checked. For example, an empty city with state "CA"
         // and country "US" adds just the state and country conditions.
         if (!TextUtils.isEmpty(location.getCity())) {
            realmQuery.equalTo("locationCity", location.getCity());
         }
         if (!TextUtils.isEmpty(location.getState())) {
            realmQuery.equalTo("locationState", location.getState());
         }
         if (!TextUtils.isEmpty(location.getCountry())) {
            realmQuery.equalTo("locationCountry", location.getCountry());
         }
      }

      // Matches mode takes precedence over sponsors mode.
      if(isMatches()) {
         realmQuery.equalTo("isMatch", true);
      }else if(isSponsors()) {
         realmQuery.equalTo("memberType", "sponsor");
      }

      // Users with an empty fullName are never listed.
      realmQuery.notEqualTo("fullName", "");

      final RealmResults<DirectoryUser> users =  realmQuery.findAll();

      // Sponsors are sorted by sponsorPriority and then fullName. Everyone else is sorted by
      // fullName and then name, all ascending.
      if(query.isSponsorType()) {
         users.sort("sponsorPriority", true, "fullName", true);
      } else{
         users.sort("fullName", true, "name", true);
      }

      return users;
   }

   /**
    * Reads query.filter without a null check, and is only called from the hasFilter branch of
    * sendQuery.
    */
   public DirectorySearchFilter getDirectoryFilterFromQuery() {
      final DirectorySearchFilter filter = new DirectorySearchFilter();

      // Every request asks for at most QUERY_LIMIT users, starting at getTotalItemCount().
      filter.limit = QUERY_LIMIT;
      filter.offset = getTotalItemCount();
      filter.order = "fullName";
      filter.where = new Where();

      final FieldApiFilter apiFilter = new FieldApiFilter();
      apiFilter.set_workExperiences(0);
      apiFilter.set_interests(0);
      filter.fields = apiFilter;

      // Copies all three location parts even when they are empty. The local query, by contrast,
      // skips empty parts.
      if (query.filter.getLocation() != null) {
         final Location location = query.filter.getLocation();

         filter.where.locationCity = location.getCity();
         filter.where.locationState =  location.getState();
         filter.where.locationCountry = location.getCountry();
      }

      // Left unset when the category is null or empty.
      if(!TextUtils.isEmpty(query.filter.getCategory())){
         filter.where.category = query.filter.getCategory();
      }

      if(!TextUtils.isEmpty(query.filter.getBadge())){

         final String badge = query.filter.getBadge();

         // For "30 under 30", the request matches on a one-element year list holding the filter's
         // year, and the badge name itself is not sent. Other badges are matched by name through
         // elemMatch.
         if(badge.equalsIgnoreCase("30 under 30")){

            filter.where.badgeYears = new BadgeYears();
            filter.where.badgeYears.in = new int[1];

            filter.where.badgeYears.in[0] = query.filter.getYear();

         } else {

            filter.where._badges = new Badges();
            filter.where._badges.elemMatch = new ElemMatch();

            filter.where._badges.elemMatch.name = badge;
         }
      }

      return filter;
   }

   @Override
   public void onLoadMore() {
      // The fragment's own listener, active until setState installs another one. In matches mode
      // it fetches the current user's matches from the current offset, without QUERY_LIMIT.
      if(isMatches()) {
         final String userId = ForbesApplication.getClient().getCurrentUser().getId();
         client.getMatchService().getMatched(userId, getTotalItemCount(), new Callback<List<SavedMatchDirectory>>() {
            @Override
            public void failure(RetrofitError error) {
               onComplete(error);
            }

            @Override
            public void success(List<SavedMatchDirectory> savedMatches,Response ignored) {
               final RealmList<DirectoryUser> users = new RealmList<DirectoryUser>();

               Utils.each(savedMatches, new Utils.ItemCallback<SavedMatchDirectory>() {

                  // Creating an DirectoryUser realmList and populating it before saving it to the local database
                  @Override
                  public void func(SavedMatchDirectory match, final int i, List<SavedMatchDirectory> matches) {
                     // Matches without a user are skipped. Each remaining user is flagged isMatch
                     // and saved on its own, so getQuery's isMatch condition finds it.
                     if(match.getUser() != null) {
                        match.getUser().setIsMatch(true);
                        final RealmList<DirectoryUser> directoryUsers = new RealmList<DirectoryUser>();
                        directoryUsers.add(match.getUser());
                        RealmUtils.get().save(directoryUsers);

                        users.add(match.getUser());
                     }
                  }
               });

               // refreshUI ignores this list and re-reads the saved matches from Realm.
               onComplete(users);
            }
         });
      } else if(isSponsors()) {
         // Sponsors mode pages the sponsor endpoint, and all other modes page every user.
         client.getUserService().getSponsors(getTotalItemCount(), QUERY_LIMIT, getList());
      } else{
         client.getUserService().getUsers(getTotalItemCount(), QUERY_LIMIT, getList());
      }
   }
   public boolean isMatches() {
      return isMatches;
   }

   public void setMatches(boolean isMatches) {
      // setMatches and setIsMatches both set the same flag. The toolbar picks up a change at the
      // next refreshUI.
      this.isMatches = isMatches;
   }

   public boolean isSponsors() {
      return isSponsors;
   }

   public void setIsMatches(boolean isMatches) {
      this.isMatches = isMatches;
   }

   public void setSponsors(boolean isSponsors) {
      // Read by getQuery, onLoadMore and refreshUI, so a change applies at the next load or
      // refresh.
      this.isSponsors = isSponsors;
   }

   private boolean isMatches = false;
   private boolean isSponsors = false;

   @Override
   public void cancelNetworkRequests() {
      cancelAllCallbacks();
   }
}
