/*
 * Hosts the signed-in home screen. Five action bar tabs are kept in step with a ViewPager whose
 * adapter builds the feed, directory, conversations, notifications and more fragments. A
 * signed-out user is sent to login. For a signed-in user, onCreate starts requests that cache
 * feature flags, summit options and forced-update notes, registers on the application bus, sets up
 * the Layer, Places and push services, and then builds the tabs. Tab callbacks post selection and
 * reselection events on the same bus, using currTab to tell a new tab from a repeat tap. An
 * UnauthorizedRequest arriving on the bus wipes posts and tokens and restarts at login.
 */
package com.tellatro.under30.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.tellatro.under30.BuildConfig;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.data.IFeatureApi;
import com.tellatro.under30.data.UnauthorizedRequest;
import com.tellatro.under30.event.FragmentReselectedEvent;
import com.tellatro.under30.event.FragmentSelectedEvent;
import com.tellatro.under30.fragment.AtlasConversationsFragment;
import com.tellatro.under30.fragment.DirectoryFragment;
import com.tellatro.under30.fragment.FeedFragment;
import com.tellatro.under30.fragment.MoreFragment;
import com.tellatro.under30.fragment.NotificationFragment;
import com.tellatro.under30.model.AppDataFilter;
import com.tellatro.under30.model.AuthToken;
import com.tellatro.under30.model.DisplayedSponsors;
import com.tellatro.under30.model.FeatureFlagData;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.ForceUpdate;
import com.tellatro.under30.model.Options;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.RawUser;
import com.tellatro.under30.model.SummitFilter;
import com.tellatro.under30.model.User;
import com.tellatro.under30.service.RegistrationIntentService;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.realm.RealmSetup;
import com.tellatro.under30.utils.realm.RealmUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the action bar tab listener for the five tabs and the Google API connection callbacks
 * for the Places client, whose handlers are empty.
 */
public class MainActivity extends AppCompatActivity implements android.support.v7.app.ActionBar.TabListener,
                                                               GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code passed along with the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Static so that getGoogleApiClient can hand the Places client to other classes. It is
     * assigned only in the signed-in branch of onCreate, which is why onStart and onStop check
     * login before using it.
     */
    private static GoogleApiClient mGoogleApiClient;

    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Holds the position of the last selected tab. onTabSelected posts a selection event only when
     * the new position differs from it, and onTabReselected posts only when the position matches
     * it.
     */
    private int currTab    = 0; //Needed to avoid unintentional fragment selection events
    /**
     * Starts true and is set to false only by the failure callback of checkIfUserExistsOnServer.
     */
    private boolean userExists = true;
    ViewPager                           mViewPager;
    private              com.squareup.otto.Bus    bus;

    /**
     * Tab icon resources indexed by tab position. The five entries line up with the adapter's five
     * positions, so icons[i] is the icon for getItem(i).
     */
    int icons[] = {
        R.drawable.ic_tab_home,
        R.drawable.ic_tab_directory,
        R.drawable.ic_tab_inbox,
        R.drawable.ic_tab_notifications,
        R.drawable.ic_tab_menu
    };

    /**
     * Requests the current user's record by id. The returned user is not used on success, while
     * any failure opens the login screen and clears userExists.
     */
    private void checkIfUserExistsOnServer() {
        String id = ForbesApplication.getClient().getCurrentUser().getId();
        ForbesApplication.getClient().getUserService().getUser(id, new Callback<User>() {
            @Override
            public void success(User user, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {
                Utils.openLoginActivity(MainActivity.this, true);
                userExists = false;
            }
        });
    }

    /**
     * Returns true only when Play services report SUCCESS. For any other result it returns false,
     * first showing the platform error dialog when the user can fix the problem, and onCreate then
     * skips push registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                api.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }

        return true;
    }

    private void forceUpdate() {
        // The version sent is VERSION_NAME, not the parts from Utils.getVersionParts. Only a
        // non-null response with force set shows the update dialog, and failures are ignored.
        ForbesApplication.getClient().getFeatureService().getForceUpdate(BuildConfig.VERSION_NAME, new Callback<ForceUpdate>() {
            @Override
            public void success(final ForceUpdate forceUpdate, Response response) {
                if (forceUpdate != null && forceUpdate.getForce()) {
                    updateAppVersion(forceUpdate.getNotes());
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Builds the version filter sent with the flag and summit requests, so versionNumbers needs at
     * least three entries. For {2, 1, 0} the result's where object holds a "where" entry of
     * {appVersion.platform: android, appVersion.major: 2, appVersion.minor: 1, appVersion.patch:
     * 0}.
     */
    private AppDataFilter getAppDataFilter(int[] versionNumbers) {
        final AppDataFilter appDataFilter = new AppDataFilter();
        final JsonObject appVersionObject = new JsonObject();

        appDataFilter.where = new JsonObject();
        appVersionObject.addProperty("appVersion.platform", "android");
        appVersionObject.addProperty("appVersion.major", versionNumbers[0]);
        appVersionObject.addProperty("appVersion.minor", versionNumbers[1]);
        appVersionObject.addProperty("appVersion.patch", versionNumbers[2]);
        appDataFilter.where.add("where", appVersionObject);

        return appDataFilter;
    }

    /**
     * Gives other classes the Places client built in onCreate, and is null until a signed-in
     * onCreate has assigned it.
     */
    public static GoogleApiClient getGoogleApiClient() {
       return mGoogleApiClient;
    }

    /**
     * Stores a DisplayedSponsors record marked as displayed, just before the community guidelines
     * screen is opened; showSponsors is the counterpart that deletes these records.
     */
    private void hideSponsors() {
        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                DisplayedSponsors displayedSponsors = new DisplayedSponsors();
                displayedSponsors.setHasDisplayedSponsors(true);
                ForbesApplication.getRealm().copyToRealm(displayedSponsors);
            }
        });
    }

    /**
     * Fetches summit options for this app version and caches them. Nothing is requested when the
     * version parts are null, and a failed request leaves the earlier cache as it was.
     */
    private void loadAppData() {
        final int[] versionNumbers = Utils.getVersionParts();

        if(versionNumbers != null) {
            ForbesApplication.getClient().getFeatureService().getSummitLinks(getAppDataFilter(versionNumbers), new Callback<Options>() {
                @Override
                public void success(Options options, Response response) {
                    ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Stored summit filters are deleted before the new ones are saved, so
                            // filters the server no longer sends do not linger.
                            realm.where(SummitFilter.class).findAll().clear();
                        }
                    });
                    RealmUtils.get().save(options.getFilters());
                    RealmUtils.get().save(options.getSubscriptions());
                    saveSummitLinks(options.getSummitLinks());
                    saveSummitName(options.getSummitName());
                    saveVipInfo(options);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Replaces the whole SUMMIT_LINKS preference file with the given map. clear() drops keys
     * absent from the new map, and commit() writes synchronously before returning.
     */
    private void saveSummitLinks(HashMap<String, String> links) {
        SharedPreferences summitPreferences = getSharedPreferences("SUMMIT_LINKS", MODE_PRIVATE);
        SharedPreferences.Editor editor = summitPreferences.edit();

        editor.clear();
        for(String key : links.keySet()) {
            editor.putString(key, links.get(key));
        }

        editor.commit();
    }

    /**
     * An empty or null name keeps whatever summit name was stored before.
     */
    private void saveSummitName(String summitName) {
        if (!TextUtils.isEmpty(summitName)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SUMMIT_NAME", summitName);
            editor.apply();
        }
    }

    /**
     * Writes the VIP key and hashtag only when the key is non-empty; the hashtag is stored as
     * given alongside it.
     */
    private void saveVipInfo(Options options) {
        if (!TextUtils.isEmpty(options.getVipKey())) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("VIP_KEY", options.getVipKey());
            editor.putString("VIP_HASHTAG", options.getVipHashtag());
            editor.apply();
        }
    }

    /**
     * Fetches the feature flags for this app version and caches the first entry of the reply.
     */
    private void setFeatureFlag() {
        final IFeatureApi featureApi = ForbesApplication.getClient().getFeatureService();
        final int[] versionNumbers   = Utils.getVersionParts();

        if (versionNumbers != null) {
            featureApi.getFeatureFlags(getAppDataFilter(versionNumbers), new Callback<List<FeatureFlagData>>() {
                @Override
                public void success(final List<FeatureFlagData> featureFlagData, Response response) {
                    // A null or empty reply returns before the transaction, so the flags cached
                    // earlier stay in place.
                    if(featureFlagData == null || featureFlagData.size() < 1) {
                        return;
                    }

                    ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Clearing and copying happen in one transaction, and only element 0
                            // of the list is stored.
                            realm.clear(FeatureFlags.class);
                            realm.copyToRealm(featureFlagData.get(0));
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Shows an OK dialog. Pressing OK opens updateUri with ACTION_VIEW when one is given, and does
     * nothing more when it is null.
     */
    private void showDialog(final String message, final Uri updateUri) {
        Utils.showOkDialog(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (updateUri != null) {
                    Intent updateIntent = new Intent(Intent.ACTION_VIEW, updateUri);
                    startActivity(updateIntent);
                }
            }
        });
    }

    /**
     * When the skip_onboarding resource is false, the community guidelines screen opens on each
     * call. When it is true, the server is asked whether this user skips onboarding, and the
     * guidelines open only if the reply says no; a failed request shows nothing.
     */
    private void showOnBoarding() {
        if (!getResources().getBoolean(R.bool.skip_onboarding)) {
            hideSponsors();
            Intent intent = new Intent(this, CommunityGuidelinesActivity.class);
            startActivity(intent);
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean       skipOnboarding = ForbesApplication.getClient().getCurrentUser().getSkipOnboarding();
            boolean       skipOnboardingLocal = settings.getBoolean("skipOnboarding", false);
            String id = ForbesApplication.getClient().getCurrentUser().getId();

            ForbesApplication.getClient().getUserService().getUserSkipOnboarding(id, new Callback<RawUser>() {
                @Override
                public void success(RawUser user, Response response) {
                    if (!user.isSkipOnboarding()) {
                        hideSponsors();
                        Intent intent = new Intent(MainActivity.this, CommunityGuidelinesActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Deletes every DisplayedSponsors record. onCreate calls this before showOnBoarding, which may
     * write a new one.
     */
    private void showSponsors() {
        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                ForbesApplication.getRealm().clear(DisplayedSponsors.class);
            }
        });
    }

    /**
     * Non-empty notes become the dialog text, with the store link from under30_play_market_link
     * attached. Null or empty notes show the generic update_app_with_no_link message with no link
     * to open.
     */
    private void updateAppVersion(String notes) {
        if (notes != null && !notes.equals("")) {
            showDialog(notes, Uri.parse(getResources().getString(R.string.under30_play_market_link)));
        } else {
            showDialog(getString(R.string.update_app_with_no_link), null);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Order matters in a few places. The bus is registered before the tabs that post on it are
     * added, showSponsors clears sponsor records before showOnBoarding may write one, and the
     * Places client is built before onStart connects it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A signed-out user goes to login and none of the setup below runs. That leaves bus, the
        // pager and the Places client unset, which onDestroy and onStart allow for.
        if(!ForbesApplication.getClient().isLoggedIn()) {
            Utils.openLoginActivity(this, false);
        } else {
            checkIfUserExistsOnServer();

            if (userExists) {
                //FEATURE FLAGGING
                setFeatureFlag();

                //SUMMIT APP DATA
                loadAppData();

                //EVENT BUS
                this.bus = ForbesApplication.getBus();
                bus.register(this);

                //REGISTER CURRENT FORBES USER
                ForbesApplication.getClient().setCurrentUser();

                new RealmSetup();

                //LAYER INITIALIZED
                ForbesApplication.getLayerApi().initialize(getApplicationContext());
                ForbesApplication.getLayerApi().getParticipantProvider();
                ForbesApplication.getLayerApi().sendAuthenticationRequest();

                //CLEAR SPONSORS
                showSponsors();

                showOnBoarding();

                //CHECK FOR FORCED UPDATE
                forceUpdate();

                //GOOGLE PLACES
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                                                      .addApi(Places.GEO_DATA_API)
                                                      .addConnectionCallbacks(this)
                                                      .build();

                //PUSH REGISTRATION
                if (checkPlayServices()) {
                    // Push registration receives the current user's id as the userId extra.
                    Intent intent = new Intent(this, RegistrationIntentService.class);
                    intent.putExtra("userId", ForbesApplication.getClient().getCurrentUser().getId());
                    startService(intent);
                }

                // Set up the action bar.
                final android.support.v7.app.ActionBar actionBar = getSupportActionBar();

                // Tab navigation mode makes the action bar show the tabs added in the loop below.
                actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);

                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

                mViewPager = (ViewPager) findViewById(R.id.pager);
                mViewPager.setAdapter(mSectionsPagerAdapter);
                actionBar.setElevation(2f);

                // Swiping the pager selects the matching tab, which calls onTabSelected. Tapping a
                // tab moves the pager there, so both stay on the same position.
                mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

                // Tab i gets icons[i], and every tab except the first is tinted with the secondary
                // colour. The drawable is mutated before wrapping so that the tint does not change
                // other users of the same icon resource.
                for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                    actionBar.addTab(actionBar.newTab()
                                         .setIcon(icons[i])
                                         .setTabListener(this));

                    if (i != 0) {
                        Drawable icon = android.support.v4.graphics.drawable.DrawableCompat.wrap(actionBar.getTabAt(i)
                                                                              .getIcon()
                                                                              .mutate());

                        android.support.v4.graphics.drawable.DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_IN);
                        android.support.v4.graphics.drawable.DrawableCompat.setTint(icon, getResources().getColor(R.color.app_conversation_secondary_color));
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // bus is set only in the signed-in branch of onCreate, so the null check covers the
        // signed-out path where nothing was registered.
        if (bus != null) bus.unregister(this);
        Realm.getDefaultInstance().removeAllChangeListeners();
        Realm.getDefaultInstance().close();
    }

    /**
     * Handles UnauthorizedRequest from the bus while signed in. Cached posts and auth tokens are
     * deleted in one transaction. Login then starts with CLEAR_TASK and NEW_TASK, so it replaces
     * the whole back stack instead of sitting above this screen.
     */
    @Subscribe
    synchronized public void onEvent(UnauthorizedRequest unauthorizedRequest) {
        if (ForbesApplication.getClient().isLoggedIn()) {
            ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {

                @Override
                public void execute(Realm realm) {
                    realm.clear(Post.class);
                    realm.clear(AuthToken.class);
                }
            });
            final Intent intent = new Intent(MainActivity.this, LoginActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Uses the same login check as onCreate, because only a signed-in onCreate builds
        // mGoogleApiClient.
        if (ForbesApplication.getClient().isLoggedIn()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (ForbesApplication.getClient().isLoggedIn()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onTabReselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
        // Posts FragmentReselectedEvent only when the tapped tab is the one recorded in currTab.
        if(currTab == tab.getPosition()) {
            bus.post(new FragmentReselectedEvent(tab.getPosition()));
        }
    }

    @Override
    public void onTabSelected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());

        // The selected icon takes the accent colour; mutate keeps the filter off the shared
        // resource drawable.
        tab.getIcon().mutate().setColorFilter(getResources().getColor(R.color.app_general_accent_color), PorterDuff.Mode.SRC_IN);

        // Example: while on tab 0, selecting tab 2 posts FragmentSelectedEvent(2) and sets currTab
        // to 2. A later reselect of tab 2 then posts FragmentReselectedEvent(2) instead.
        if(currTab != tab.getPosition()) {
            bus.post(new FragmentSelectedEvent(tab.getPosition()));
        }

        currTab = tab.getPosition();
    }

    @Override
    public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab, FragmentTransaction ft) {
        // The icon is reset from the resource before the secondary-colour filter is applied,
        // replacing the accent filter set in onTabSelected.
        tab.setIcon(icons[tab.getPosition()]);
        tab.getIcon().mutate().setColorFilter(getResources().getColor(R.color.app_conversation_secondary_color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Maps pager positions to the five tab fragments. The count of 5 must match the length of
     * icons, which onCreate indexes for each position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final int count = 5;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return FeedFragment.newInstance();
                case 1:
                    return DirectoryFragment.newInstance();
                case 2:
                    return AtlasConversationsFragment.newInstance();
                case 3:
                    return NotificationFragment.newInstance();
                case 4:
                    return MoreFragment.newInstance();
            }

            // Positions outside 0..4 fall back to a PlaceholderFragment numbered from 1, so
            // position 5 gives section 6.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the default locale, and positions outside 0..4 have no
            // title.
            Locale locale = Locale.getDefault();

            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(locale);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(locale);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(locale);
                case 3:
                    return getString(R.string.title_section4).toUpperCase(locale);
                case 4:
                    return getString(R.string.title_section5).toUpperCase(locale);
            }

            return null;
        }
    }

    /**
     * Minimal fragment that keeps its 1-based section number in its arguments and inflates
     * fragment_main.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle              args     = new Bundle();

            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Public no-argument constructor, which the framework needs to recreate the fragment; the
         * arguments bundle carries its state instead.
         */
        public PlaceholderFragment() {}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }
}
