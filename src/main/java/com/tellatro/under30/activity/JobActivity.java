/*
 * Shows one job listing stored in Realm, looked up by the id passed in the launching intent, and
 * lets the current user follow or unfollow it. onCreate binds the views, loads the record and,
 * when it is found, setDataToViews fills each section, wires the follow button and posts the map
 * setup. Following writes a local FollowRelation first, then swaps it for the server's copy on
 * success or removes it on failure. Unfollowing deletes locally only after the server answers. The
 * map arrives through onMapReady, and onTouch keeps the scroll view from taking map gestures. The
 * job field, the shared Realm and the API service are set in onCreate and used by every later
 * step.
 */
package com.tellatro.under30.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.data.ApiClient;
import com.tellatro.under30.data.CancelableCallback;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.data.IJobsApi;
import com.tellatro.under30.model.Coordinate;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.JobData;
import com.tellatro.under30.model.LocationMeta;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.model.RealmJob;
import com.tellatro.under30.model.RealmJobLocation;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.ColorTransformation;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.CustomMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Iterator;
import java.util.List;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobActivity extends AppCompatActivity implements CustomMapFragment.OnTouchListener, OnMapReadyCallback {

    // Constants

    public final static String BUNDLE_JOB_ID = "jobId";

    /**
     * Camera zoom level used when centering the map on the job marker.
     */
    public final static int ZOOM = 15;

    private IJobsApi service;

    /**
     * Realm-managed job loaded in onCreate. It stays null when the id is empty or no stored job
     * matches, and then nothing else on the screen is bound.
     */
    private RealmJob job;
    private String jobId;
    private ApiClient client;
    private ImageButton followButton;
    private Realm realm;
    private CoordinatorLayout coordinatorLayout;
    private ImageView picture;
    private TextView jobTitle, jobCompanyNameText, jobDescription, jobLocation, jobLocationDetail, jobContactName, jobContactDesc;
    private LinearLayout jobContactHeader, jobContactLayout;
    private ImageView jobContactImage;
    private ProgressBar progressBar;
    private LinearLayout responsibilityLayout, responsibilityContainer, qualificationLayout, qualificationContainer;

    /**
     * Null until onMapReady runs; initMap only requests the map while this is still null.
     */
    private GoogleMap mMap;
    private CustomMapFragment mMapFragment;
    /**
     * Assigned together with the map fragment in initMap; onTouch relies on it having been set.
     */
    private ScrollView mScrollView;

    //------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_detail);
        // Paired with the unregister call in onDestroy.
        ForbesApplication.getBus().register(this);

        // Views must be looked up before any step below touches them.
        initViews();

        // Reads the id under BUNDLE_JOB_ID. An absent extra gives null, which the empty check
        // below treats the same as an empty string.
        jobId = getIntent().getStringExtra(BUNDLE_JOB_ID);
        realm = ForbesApplication.getRealm();
        client = ForbesApplication.getClient();
        service = client.getJobService();

        // Both list sections start hidden. setJobDataList reveals each one only when its list is
        // non-null and has at least one item.
        responsibilityLayout.setVisibility(View.GONE);
        responsibilityContainer.setVisibility(View.GONE);

        qualificationLayout.setVisibility(View.GONE);
        qualificationContainer.setVisibility(View.GONE);

        // With no id, or no stored match, the title, contents, follow button and map are all left
        // unset.
        if (!TextUtils.isEmpty(jobId)) {
            job = getQuery();
            if (job != null) {
                getSupportActionBar().setTitle(job.getTitle());
                setDataToViews(job);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ForbesApplication.getBus().unregister(this);
    }

    //------------------------------------------------------------------------------

    public RealmJob getJob() {
        return job;
    }

    private RealmJob getQuery() {
        // Returns the first stored job whose id equals jobId, or null if there is none. It is also
        // called after an unfollow to reload the record.
        return realm.where(RealmJob.class).equalTo("id", jobId).findFirst();
    }

    /**
     * bindFollowButton and onMapReady read the job field, not this parameter, so the field must
     * already hold the same record.
     */
    private void setDataToViews(RealmJob job) {
        setJobInfo(job);
        setJobMedia(job);
        setLocationInfo(job);
        setJobContact(job);
        bindFollowButton();
        setJobDataList(job.getResponsibilities(), true);
        setJobDataList(job.getQualifications(), false);
        initMap();
    }

    private void setJobInfo(RealmJob job) {
        jobTitle.setText(job.getTitle());
        jobCompanyNameText.setText(job.getCompany() != null ? job.getCompany().getName() : "");
        if (TextUtils.isEmpty(job.getDescription())) {
            jobDescription.setText(getString(R.string.empty_job_description_msg));
        } else {
            jobDescription.setText(job.getDescription());
        }

        // When the description reports exactly one line, the info icon is redrawn 5 larger with 5
        // less padding; dimensions of 20 and 10 become 25 and 5.
        if (jobDescription.getLineCount() == 1) {
            int iconSize = (int) getResources().getDimension(R.dimen.activity_edit_profile_icon_size);
            int iconPadding = (int) getResources().getDimension(R.dimen.activity_edit_profile_icon_padding);

            Utils.setCompoundDrawable(jobDescription, R.drawable.profile_info_icon, iconSize + 5, iconPadding - 5);
        }
    }

    private void setLocationInfo(RealmJob job) {
        // A missing location or meta leaves both location views with their layout text.
        if (job.get_location() != null) {
            LocationMeta locationMeta = job.get_location().getMeta();
            if (locationMeta != null) {
                // Name
                if (!TextUtils.isEmpty(locationMeta.getName())) {
                    jobLocation.setText(locationMeta.getName());
                }

                // Location
                String details = "";
                // Builds the detail text from the parts that are present. Street 1 Main St, city
                // Springfield and state IL give 1 Main St, a line break, then Springfield, IL.
                // With no city, the state still gets its leading comma, giving , IL.
                if (!TextUtils.isEmpty(locationMeta.getStreet())) {
                    details = locationMeta.getStreet() + "\n";
                }

                if (!TextUtils.isEmpty(locationMeta.getCity())) {
                    details += locationMeta.getCity();
                }

                if (!TextUtils.isEmpty(locationMeta.getState())) {
                    details += ", " + locationMeta.getState();
                }

                jobLocationDetail.setText(details);
            }
        }
    }

    private void setJobContact(RealmJob job) {
        User user = job.getUser();
        // The contact section is made visible only when the job has a user. The name is set only
        // when non-empty, and the description only when both title and organization are present,
        // as title @ organization.
        if (user != null) {
            // Name
            if (!TextUtils.isEmpty(user.getFullName())) {
                jobContactName.setText(user.getFullName());
            }

            // Title
            if (!TextUtils.isEmpty(user.getTitle()) && !TextUtils.isEmpty(user.getOrganization())) {
                jobContactDesc.setText(user.getTitle() + " @ " + user.getOrganization());
            }

            // Picture
            Utils.setImageCircular(user.getPicture(), jobContactImage);

            jobContactLayout.setVisibility(View.VISIBLE);
            jobContactHeader.setVisibility(View.VISIBLE);
        }
    }

    private void setJobMedia(RealmJob job) {
        Media picture = job.get_media();

        // A missing media record or name falls back to an image media named event_default, so the
        // image branch below runs in that case.
        if (picture == null || picture.getName() == null || picture.getName().isEmpty()) {
            picture = new Media();
            picture.setType("image");
            picture.setName("event_default");
        }

        // Media whose type is not image, compared without case, leaves the picture view untouched.
        if (picture.getType().equalsIgnoreCase("image")) {
            Utils.setImage(this.picture, picture, "event_default.png");
        }
    }

    private void setJobDataList(List<JobData> dataList, boolean isResponsibilities) {
        if (dataList != null) {
            int iconSize = (int) getResources().getDimension(R.dimen.activity_job_responsibility_icon_size);
            int iconPadding = (int) getResources().getDimension(R.dimen.activity_job_responsibility_icon_padding);
            // One row is inflated per item and appended to the matching container. The container
            // is not cleared first, so new rows go after any already there.
            for (int i = 0; i < dataList.size(); i++) {
                // Add Responsibility Item
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.responsibility_text_view, null);
                TextView responsibilityItem = (TextView) view.findViewById(R.id.responsibility_item_text_view);
                responsibilityItem.setText(dataList.get(i).getName());
                Utils.setCompoundDrawable(responsibilityItem, R.drawable.circle_bullet, iconSize, iconPadding);
                if (isResponsibilities) {
                    responsibilityContainer.addView(view);
                } else {
                    qualificationContainer.addView(view);
                }
            }

            // Header and container are toggled together: an empty list hides both, a non-empty one
            // shows both. A null list skips this and leaves the sections hidden as onCreate set
            // them.
            if (isResponsibilities) {
                responsibilityLayout.setVisibility(dataList.size() == 0 ? View.GONE : View.VISIBLE);
                responsibilityContainer.setVisibility(dataList.size() == 0 ? View.GONE : View.VISIBLE);
            } else {
                qualificationLayout.setVisibility(dataList.size() == 0 ? View.GONE : View.VISIBLE);
                qualificationContainer.setVisibility(dataList.size() == 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void bindFollowButton() {
        // The initial state comes from whether any follower record of this job has the current
        // user's id as followerId.
        boolean followed = job.getFollowers()
                .where()
                .equalTo("followerId", ForbesApplication.getClient().getCurrentUser().getId())
                .findFirst() != null;

        setFollowButtonState(followed);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The follow is looked up again on each tap, so the action matches whatever the
                // follower list holds at that moment rather than the state read at bind time.
                FollowRelation follow = getFollow();
                if (follow == null) {
                    sendJobFollow();
                } else {
                    sendJobUnfollow(follow);
                }
            }
        });
    }

    /**
     * Linear scan for the current user's follow; returns the first match, or null.
     */
    private FollowRelation getFollow() {
        FollowRelation follow = null;

        for (FollowRelation follower : job.getFollowers()) {
            if (follower.getFollowerId().equals(ForbesApplication.getClient().getCurrentUser().getId())) {
                follow = follower;
                break;
            }
        }

        return follow;
    }

    /**
     * Refreshes before writing so the transaction sees the latest Realm state. The follow is added
     * to the job at once and the server is told afterwards, so the list already contains it while
     * the request is in flight.
     */
    private void sendJobFollow() {
        final User currentUser = ForbesApplication.getClient().getCurrentUser();

        // First add the follow to local realm
        realm.refresh();
        final FollowRelation follow = new FollowRelation();
        follow.setFolloweeId(job.getId());
        follow.setFollowerId(currentUser.getId());
        // The followee id is the job id, and the type labels the followee as a job listing for the
        // server.
        follow.setFolloweeType("JobListing");
        realm.beginTransaction();
        job.getFollowers().add(follow);
        realm.commitTransaction();

        // Notify the server of the change
        CancelableCallback<FollowRelation> callback = CancelableRequestFactory.callback(
                new retrofit.Callback<FollowRelation>() {
                    @Override
                    public void success(final FollowRelation serverFollow, Response response) {
                        // Replace the local follow with the server follow
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm bgRealm) {
                                // Remove local, unverified follow
                                for (Iterator<FollowRelation> followIterator = job.getFollowers().iterator(); followIterator.hasNext(); ) {
                                    // Local and server follows are matched by composite key, and
                                    // only the first match is replaced. If none matches, the list
                                    // is left as it is, but the button is still set.
                                    FollowRelation currentFollow = followIterator.next();
                                    // Once we find the current follow, associate it with the current user and add it
                                    if (currentFollow.getCompositeKey().equals(serverFollow.getCompositeKey())) {
                                        currentFollow.removeFromRealm(); // delete the follow added to the job locally
                                        serverFollow.setFollower(currentUser);
                                        job.getFollowers().add(serverFollow); // add the new follow
                                        bgRealm.copyToRealmOrUpdate(getJob());    // notify observers
                                        break;
                                    }
                                }

                                // Enabled icon
                                setFollowButtonState(serverFollow != null);
                            }
                        });
                    }

                    // The local follow is taken back on failure, so the next tap follows again, and
                    // the button keeps its earlier state.
                    @Override
                    public void failure(RetrofitError error) {
                        com.crashlytics.android.Crashlytics.logException(error);
                        realm.beginTransaction();
                        // Removes the first follow of the current user from this job's followers
                        // in its own transaction, after the error is reported to Crashlytics.
                        job.getFollowers().where().equalTo("followerId", currentUser.getId()).findFirst().removeFromRealm();
                        realm.commitTransaction();
                    }
                }, FollowRelation.class);

        // The request carries the same follow object that was stored locally above.
        service.followJob(follow, callback);
    }

    private void sendJobUnfollow(final FollowRelation follow) {
        // Unlike following, nothing is removed locally before the request; the follow disappears
        // only once the server answers.
        realm.refresh();
        service.unfollowJob(follow.getId(), new ResponseCallback() {
            @Override
            public void success(Response response) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        if (follow.isValid()) {
                            // The follow is still managed, just delete it
                            follow.removeFromRealm();
                        } else {
                            // The passed follow is no longer valid, so find the stored counterpart
                            FollowRelation serverSave = job.getFollowers().where()
                                    .equalTo("followerId", ForbesApplication.getClient().getCurrentUser().getId())
                                    .findFirst();
                            if (serverSave != null) {
                                serverSave.removeFromRealm();      // delete it from the client
                                job = getQuery();   // refresh the job otherwise it will not notify the listeners
                            }
                        }

                        // Disable icon
                        setFollowButtonState(false);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // A null error, a null cause, or a cause whose text lacks java.io.EOFException
                // counts as a failure: a toast is shown and the follow is written back. An
                // EOFException cause is passed to success with a null response, which removes the
                // follow locally just as after a normal reply.
                if (error == null ||
                        error.getCause() == null ||
                        !error.getCause().toString().contains("java.io.EOFException")) {

                    Toast.makeText(getApplicationContext(), R.string.job_unfollow_error, Toast.LENGTH_SHORT).show();

                    // Re-add the follow
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm bgRealm) {
                            // copyToRealmOrUpdate stores the follow again, updating any record
                            // that has the same primary key.
                            bgRealm.copyToRealmOrUpdate(follow);
                        }
                    });
                } else {
                    success(null);
                }
            }
        });

    }

    private void setFollowButtonState(boolean state) {
        Context context = getApplicationContext();
        RequestCreator requestCreator;

        // Active uses the follow_active icon tinted white on the gold circle. Inactive uses
        // follow_inactive tinted with the accent colour on the plain circle. The background
        // changes at once, while Picasso loads the icon into the button.
        if (state) {
            requestCreator = Picasso.with(context).load(R.drawable.follow_active);
            followButton.setBackground(context.getResources().getDrawable(R.drawable.circle_like_btn_gold));
            requestCreator.transform(new ColorTransformation(context.getResources().getColor(R.color.md_white_1000)));
        } else {
            requestCreator = Picasso.with(context).load(R.drawable.follow_inactive);
            followButton.setBackground(context.getResources().getDrawable(R.drawable.circle_like_btn));
            requestCreator.transform(new ColorTransformation(context.getResources().getColor(R.color.app_general_accent_color)));
        }

        requestCreator.into(followButton);
    }

    private void hideMap() {
        // Hides rather than removes the map fragment, so it stays in the fragment manager.
        getSupportFragmentManager().beginTransaction().hide(mMapFragment).commit();
    }

    private void initMap() {
        // Posted to the main thread's queue, so the lookup runs after the current message, once
        // onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
                // Only invalid, disabled or missing Play Services skip the map; every other
                // status, success included, goes on to request it.
                if (status != ConnectionResult.SERVICE_INVALID && status != ConnectionResult.SERVICE_DISABLED && status != ConnectionResult.SERVICE_MISSING) {
                    if (mMap == null) {
                        mMapFragment = (CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.job_location_map);
                        mScrollView = (ScrollView) findViewById(R.id.jobMapScrollView);
                        // Registers this activity as both touch listener and map-ready callback,
                        // which is what drives onTouch and onMapReady.
                        mMapFragment.setListener(JobActivity.this);
                        mMapFragment.getMapAsync(JobActivity.this);
                    }
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Reads the job field, which onCreate set before initMap was posted.
        RealmJobLocation jobLocation = job.get_location();

        // No location hides the map. A location with no coordinates keeps the map shown without
        // moving it or adding a marker.
        if (jobLocation == null) {
            hideMap();
        } else {
            RealmList<Coordinate> coordinateList = jobLocation.getLocation();
            if (coordinateList != null && coordinateList.size() != 0) {
                setMapLocationFromCoordinates(coordinateList, mMap);
            }
        }
    }

    private void initViews() {
        // Same base icon dimensions as setJobInfo, used with the same +5 size and -5 padding for
        // the location label.
        int iconSize = (int) getResources().getDimension(R.dimen.activity_edit_profile_icon_size);
        int iconPadding = (int) getResources().getDimension(R.dimen.activity_edit_profile_icon_padding);
        Typeface typeface = ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.jobCoordinatorLayout);
        picture = (ImageView) findViewById(R.id.activity_job_picture);
        jobTitle = (TextView) findViewById(R.id.activity_job_title);
        jobCompanyNameText = (TextView) findViewById(R.id.activity_job_company_name);
        jobDescription = (TextView) findViewById(R.id.activity_job_description);
        jobLocation = (TextView) findViewById(R.id.activity_job_location_name);
        jobLocationDetail = (TextView) findViewById(R.id.activity_job_location_detail);
        jobContactName = (TextView) findViewById(R.id.activity_job_contact_name);
        jobContactDesc = (TextView) findViewById(R.id.activity_job_contact_description);
        jobContactHeader = (LinearLayout) findViewById(R.id.activity_job_contact_header);
        jobContactLayout = (LinearLayout) findViewById(R.id.activity_job_contact);
        jobContactImage = (ImageView) findViewById(R.id.activity_job_contact_image);
        progressBar = (ProgressBar) findViewById(R.id.activity_job_full_progress);
        followButton = (ImageButton) findViewById(R.id.job_follow_btn);
        responsibilityLayout = (LinearLayout) findViewById(R.id.activity_job_responsibilities);
        responsibilityContainer = (LinearLayout) findViewById(R.id.activity_job_responsibilities_layout);
        qualificationLayout = (LinearLayout) findViewById(R.id.activity_job_qualifications);
        qualificationContainer = (LinearLayout) findViewById(R.id.activity_job_qualifications_layout);

        // Add icon to description
        Utils.setGravityCompoundDrawable(jobDescription, R.drawable.profile_info_icon);

        // Add icon to Location label
        TextView locationLabelView = (TextView) findViewById(R.id.location_icon_view_text);
        Utils.setCompoundDrawable(locationLabelView, R.drawable.profile_location_disabled, iconSize + 5, iconPadding - 5);

        // Set header labels typeface
        int headers[] = {
                R.id.activity_job_about,
                R.id.activity_job_responsibility_header,
                R.id.activity_job_qualifications_header,
                R.id.activity_job_location_name,
                R.id.activity_job_location_header,
                R.id.activity_job_contact_header_text,
        };

        jobTitle.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));
        jobCompanyNameText.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));
        jobContactName.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));

        // Each header id must name a TextView, as each is cast before the regular typeface is set.
        // Title, company and contact name get the bold face instead.
        for (int i = 0; i < headers.length; i++) {
            ((TextView) findViewById(headers[i])).setTypeface(typeface);
        }
    }

    public void setMapLocationFromCoordinates(RealmList<Coordinate> list, final GoogleMap googleMap) {
        // Only a list of exactly two values is used, each parsed from a decimal string, first
        // latitude then longitude. Values 40.7 and -74.0 give a marker at that point with the
        // camera at zoom 15. Any other count leaves the map unchanged.
        if (list.size() == 2) {
            LatLng googlePosition = new LatLng(Double.parseDouble(list.get(0).getValue()), Double.parseDouble(list.get(1).getValue()));

            // For zooming automatically to the location of the marker
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googlePosition, JobActivity.ZOOM));
            googleMap.addMarker(new MarkerOptions().position(googlePosition));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The home item closes this screen; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onTouch() {
        // Stops the scroll view and its parents from intercepting the current touch gesture, so
        // drags on the map move the map instead of the page.
        mScrollView.requestDisallowInterceptTouchEvent(true);
    }
}
