/*
 * Shows one event, found by the id passed in the intent. It reads the stored Event from Realm and
 * fills the views, then asks the server for the event with its followers and nested follower
 * users, and also loads speakers and geocodes the location onto a map. Following updates Realm
 * before the server call, while unfollowing waits for the server. A counter shared by those calls
 * and fetchEvent keeps an older server copy from overwriting a newer local RSVP. A successful
 * follow shows a snackbar that can add the event to the device calendar. A successful unfollow
 * offers to delete a calendar row whose title contains the event name.
 */
package com.tellatro.under30.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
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
import com.tellatro.under30.data.IEventsApi;
import com.tellatro.under30.model.Event;
import com.tellatro.under30.model.EventLocation;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.Include;
import com.tellatro.under30.model.LBQuery;
import com.tellatro.under30.model.LocationMeta;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.model.Scope;
import com.tellatro.under30.model.User;
import com.tellatro.under30.model.Where;
import com.tellatro.under30.utils.ColorTransformation;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.realm.RealmUtils;
import com.tellatro.under30.view.CustomMapFragment;
import com.tellatro.under30.view.UserBadge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.realm.Realm;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventActivity extends AppCompatActivity implements
    CustomMapFragment.OnTouchListener, OnMapReadyCallback {

  /**
   * Intent extra key for the event id, also passed on to AttendingActivity so it opens the same
   * event.
   */
  public static final String BUNDLE_EVENT_ID = "eventId";
  /**
   * Camera zoom used by setMapLocationFromAddress when it centers on the geocoded place.
   */
  public static final int ZOOM = 15;

  private ApiClient client;
  private IEventsApi service;

  private ImageView picture;
  private ProgressBar progressBar;
  /**
   * Set only in onMapReady; once non-null, initMap does not request the map again.
   */
  private GoogleMap mMap;
  private ScrollView mScrollView;
  /**
   * Assigned only inside initMap's posted runnable; it stays null when the location feature is off
   * or Play Services is unusable.
   */
  private CustomMapFragment mapFragment;
  private CoordinatorLayout coordinatorLayout;
  private Snackbar snackbar;

  private TextView eventTitle;
  private TextView eventDescription;
  private TextView timeDurationtext;
  private TextView eventWebsite;
  private TextView followerCount;
  private TextView eventLocation;
  private TextView eventLocationDetail;
  private ImageButton followButton;

  private LinearLayout speakerLayout;
  private LinearLayout speakerContainer;

  private LinearLayout map;

  private LinearLayout attending;

  /**
   * The Realm-backed event on screen. It is null until a stored copy is found, and is replaced by
   * fetchEvent and by a successful unfollow.
   */
  private Event event;
  private String eventId;
  // RSVPs sent so far; the server's copy of the event is not taken once one was sent after it was asked for.
  private int followChanges;
  /**
   * The application's shared Realm, used for every read and write in this activity.
   */
  private Realm realm;

  /**
   * Deletes one row of the calendar provider's events table by id and returns the row count that
   * ContentResolver.delete reports.
   */
  private int DeleteCalendarEntry(int deleteId) {
    Uri removeUri = ContentUris.withAppendedId(getCalendarUriBase(), deleteId);
    return getContentResolver().delete(removeUri, null, null);
  }

  /**
   * Scans every row of the calendar provider's events table, with no projection or filter, and
   * returns the id of the last row whose title contains eventName. For example, titles "Summit"
   * (id 4) and "Summit Day 2" (id 9) with name "Summit" give 9. It returns 0 when the cursor is
   * null or nothing matches, and the caller treats 0 as not found.
   */
  private int ListSelectedCalendars(String eventName) {
    Uri calendarEvent = null;
    // API 7 and below use the older calendar authority; newer versions use com.android.calendar.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
      calendarEvent = Uri.parse("content://calendar/events");
    } else {
      calendarEvent = Uri.parse("content://com.android.calendar/events");
    }
    String[] columnsMine = new String[]{"_id", "title"};
    // columnsMine is only used to look up column indexes, so the full row set is read.
    Cursor cursor = getContentResolver().query(calendarEvent, null, null, null, null);
    int eventId = 0;
    if (cursor == null) {
      return eventId;
    }
    if (cursor.moveToFirst()) {
      int titleColumnIndex = cursor.getColumnIndex(columnsMine[1]);
      int idColumnIndex = cursor.getColumnIndex(columnsMine[0]);
      // Find the id of the last calendar event whose title contains the event name
      do {
        String calTitle = cursor.getString(titleColumnIndex);
        String calId = cursor.getString(idColumnIndex);
        if (calTitle != null) {
          if (calTitle.contains(eventName)) {
            // Parses the id column as an int, so each matching row overwrites the previous match.
            eventId = Integer.parseInt(calId);
          }
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
    return eventId;
  }

  /**
   * Turns the event's start and end through Utils.UTC into epoch millis and inserts one event into
   * calendar id 1. The reminder flag is set and the device's default time zone is used. The
   * location comes from the first address candidate, if any.
   */
  private void addToCalendar() {
    final Calendar cal = Calendar.getInstance();
    Date startTime = Utils.UTC(event.getStartDate());
    cal.setTime(startTime);
    final Calendar calEnd = Calendar.getInstance();
    Date endTime = Utils.UTC(event.getEndDate());
    calEnd.setTime(endTime);

    ContentValues values = new ContentValues();
    // The target calendar id is fixed at 1, not chosen from the user's calendars.
    values.put(CalendarContract.Events.CALENDAR_ID, 1);
    values.put(CalendarContract.Events.TITLE, event.getName());
    values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());

    if (event.getEventLocation() != null && event.getEventLocation().getMeta() != null) {
      // The first candidate is the most specific one available, for example "name, city, state"
      // before "city, state". An empty list leaves the location unset.
      List<String> addresses = getAddressString(event.getEventLocation().getMeta());
      if (addresses != null && addresses.size() > 0) {
        values.put(CalendarContract.Events.EVENT_LOCATION, addresses.get(0));
      }
    }

    values.put(CalendarContract.Events.DTSTART, cal.getTimeInMillis());
    values.put(CalendarContract.Events.DTEND, calEnd.getTimeInMillis());
    values.put(CalendarContract.Events.ALL_DAY, 0);
    values.put(CalendarContract.Events.HAS_ALARM, 1);
    String timeZone = Calendar.getInstance().getTimeZone().getID();
    values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);

    Uri eventUri = null;
    // FROYO is API 8, so this split matches the "<= ECLAIR_MR1" checks used elsewhere.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
      eventUri = Uri.parse("content://com.android.calendar/events");
    } else {
      eventUri = Uri.parse("content://calendar/events");
    }
    // The insert's returned Uri is not checked, so the confirmation dialog is shown whatever the
    // provider did.
    getContentResolver().insert(eventUri, values);
    Utils.showOkDialog(this, "Event Added to Calendar");
  }

  /**
   * The button shows as following when the followers list holds a relation whose followerId is the
   * current user's id. Each call installs a new click listener that follows when getFollow finds
   * nothing and unfollows otherwise.
   */
  private void bindFollowButton() {
    // check if current user is following event
    boolean state =
        event.getFollowers()
            .where()
            .equalTo("followerId", ForbesApplication.getClient().getCurrentUser().getId())
            .findFirst() != null;
    setFollowButtonState(state);

    followButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FollowRelation follow = getFollow();
        if (follow == null) {
          sendEventFollow();
        } else {
          sendEventUnfollow(follow);
        }
      }
    });
  }

  /**
   * Shows the followers list size. A tap logs an analytics event and opens AttendingActivity for
   * the same event id. It is called again after follow and unfollow to refresh the count.
   */
  private void bindFollowCountButton() {
    int count = event.getFollowers().size();
    followerCount.setText(count + "");

    followerCount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ForbesApplication.getDefaultTracker()
            .send(Utils.getEventBuilder("Attendee Button Selected", "Tap", "Attendee Button"));

        Intent i = new Intent(EventActivity.this, AttendingActivity.class);
        i.putExtra(BUNDLE_EVENT_ID, eventId);
        startActivity(i);
      }
    });
  }

  /**
   * Builds the calendar snackbar once per setDataToViews. A follow's success callback shows it and
   * an unfollow's dismisses it, so it must exist before either server reply arrives.
   */
  private void bindSnackBar() {
    snackbar =
        Snackbar.make(coordinatorLayout, getString(R.string.add_event_to_calendar_msg),
            Snackbar.LENGTH_LONG).setAction("ADD", new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            addToCalendar();
          }
        });

    snackbar.setActionTextColor(getResources().getColor(R.color.md_amber_600));

    // change the background
    View snackbarView = snackbar.getView();
    snackbarView.setBackgroundColor(Color.DKGRAY);

    // change the text color
    TextView tv = (TextView) snackbarView.findViewById(com.tellatro.under30.R.id.snackbar_text);
    tv.setTextColor(Color.WHITE);
  }

  /**
   * Uses the first FeatureFlags row in Realm. The attending row and follow button are visible only
   * when that row exists and its RSVP flag is true, so no stored flags means both are hidden.
   */
  private void checkForFeatureFlag() {
    FeatureFlags flag = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
    if (flag != null && flag.isEventRSVPFlag()) {
      attending.setVisibility(View.VISIBLE);
      followButton.setVisibility(View.VISIBLE);
    } else {
      attending.setVisibility(View.GONE);
      followButton.setVisibility(View.GONE);
    }
  }

  /**
   * Builds a query for the event with this id that includes the followers relation, and for each
   * follower, its "follower" relation. fetchEvent needs this so bindFollowButton and the attendee
   * count see the full follower list.
   */
  private static LBQuery createQuery(String id) {
    LBQuery<String[]> query = new LBQuery<>();
    query.where = new Where();
    query.where.id = id;
    query.include = new Include[1];
    query.include[0] = new Include<>();
    query.include[0].relation = "followers";
    query.include[0].scope = new Scope<>();
    query.include[0].scope.include = new String[1];
    query.include[0].scope.include[0] = "follower";
    return query;
  }

  /**
   * Requests the event's speakers asynchronously. On failure nothing happens, so the speaker
   * section, hidden in onCreate, stays hidden.
   */
  private void fetchSpeakers() {
    this.client.getEventService().getSpeakers(eventId, new retrofit.Callback<List<User>>() {
      @Override
      public void success(List<User> speakers, Response response) {
        setSpeakers(speakers);
      }

      @Override
      public void failure(RetrofitError error) {

      }
    });
  }

  /**
   * Reads the event with its followers from the server, as the stored copy may lack them (an event
   * stored with a post) or be missing.
   */
  private void fetchEvent() {
    // Snapshot of the RSVP counter. If the user follows or unfollows before the reply arrives, the
    // counter moves and the reply is dropped. For example, changes 0, the user taps follow so
    // followChanges becomes 1, and then the response is ignored.
    final int changes = followChanges;
    service.getFollowers(createQuery(eventId), new retrofit.Callback<List<Event>>() {
      @Override
      public void success(List<Event> events, Response response) {
        if (changes != followChanges) return;
        // Records whether the views were already filled, before event is replaced by the re-read
        // object.
        boolean shown = event != null;
        // Saves the server events and re-reads by id, so event is again the stored object rather
        // than the network copy.
        RealmUtils.get().save(events);
        event = getQuery();
        // An already filled screen only refreshes the follower count and button. A first fill runs
        // only if the id was found, so an unknown id leaves the screen empty.
        if (shown) {
          setFollowerCount(event);
          bindFollowButton();
        } else if (event != null) {
          setDataToViews(event);
        }
      }

      @Override
      public void failure(RetrofitError error) {
      }
    });
  }

  /**
   * Same authority split as ListSelectedCalendars, so deletes go to the table that was searched.
   */
  private Uri getCalendarUriBase() {

    Uri calendarURI = null;

    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
      calendarURI = Uri.parse("content://calendar/events");
    } else {
      calendarURI = Uri.parse("content://com.android.calendar/events");
    }

    return calendarURI;
  }

  /**
   * Linear scan for the current user's relation among the event's followers. It returns null when
   * the user is not following, which decides follow versus unfollow in the click listener.
   */
  private FollowRelation getFollow() {
    FollowRelation follow = null;
    for (FollowRelation cur : event.getFollowers()) {
      if (cur.getFollowerId().equals(ForbesApplication.getClient().getCurrentUser().getId())) {
        follow = cur;
        break;
      }
    }
    return follow;
  }

  /**
   * Reads the first stored Event with the current eventId, or null if none. Callers use it to get
   * a fresh object after writes.
   */
  private Event getQuery() {

    return realm.where(Event.class).equalTo("id", eventId).findFirst();
  }

  /**
   * Used by onMapReady when the event has no location, so an empty map is not shown.
   */
  private void hideMap() {
    getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
  }

  /**
   * Controlled by a boolean resource. Setup is posted to a Handler so it runs after the current
   * main-thread work, including the rest of onCreate. Play Services statuses other than disabled,
   * invalid or missing still proceed. The fragment's touch listener and async map callback both
   * point back to this activity.
   */
  private void initMap() {
    if (getResources().getBoolean(R.bool.show_event_location)) {
      Handler handler = new Handler();
      handler.post(new Runnable() {
        @Override
        public void run() {

          int supported = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
              getApplicationContext());
          if (supported != ConnectionResult.SERVICE_DISABLED &&
              supported != ConnectionResult.SERVICE_INVALID &&
              supported != ConnectionResult.SERVICE_MISSING &&
              mMap == null) {
            mapFragment = (CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mScrollView = (ScrollView) findViewById(R.id.mapScrollView);
            mapFragment.setListener(EventActivity.this);
            mapFragment.getMapAsync(EventActivity.this);
          }
        }
      });
    } else {
      // With the feature off, the whole map layout is hidden and mapFragment is never assigned.
      map.setVisibility(View.GONE);
    }
  }

  /**
   * Binds every view field and sets the icons, RSVP visibility and fonts. It must run before
   * setDataToViews or any callback that writes to these views. The location icon is drawn 5 pixels
   * larger and with 5 pixels less padding than the other icons.
   */
  private void initViews() {
    final int ICON_SIZE =
        (int) getResources().getDimension(R.dimen.activity_edit_profile_icon_size);
    final int ICON_PADDING =
        (int) (getResources().getDimension(R.dimen.activity_edit_profile_icon_padding));
    final int[] oswaldRegularViewIds = {R.id.activity_event_about, R.id.activity_event_attandence_count,
        R.id.activity_event_speaker_header, R.id.activity_event_location_name,
        R.id.activity_event_attending};
    final Typeface oswaldRegularTypeface =
        ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR);
    coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
    picture = (ImageView)

        findViewById(R.id.activity_event_picture);
    eventTitle =

        (TextView)

            findViewById(R.id.activity_event_title);
    timeDurationtext =

        (TextView)

            findViewById(R.id.activity_event_time_duration);
    eventDescription =

        (TextView)

            findViewById(R.id.activity_event_description);
    eventWebsite =

        (TextView)

            findViewById(R.id.activity_event_website);
    followerCount =

        (TextView)

            findViewById(R.id.activity_event_attandence_count);
    eventLocation =

        (TextView)

            findViewById(R.id.activity_event_location_name);
    eventLocationDetail =

        (TextView)

            findViewById(R.id.activity_event_location_detail);
    progressBar =

        (ProgressBar)

            findViewById(R.id.activity_event_full_progress);
    followButton =

        (ImageButton)

            findViewById(R.id.event_follow_btn);
    speakerLayout =

        (LinearLayout)

            findViewById(R.id.activity_event_speakers);
    speakerContainer =

        (LinearLayout)

            findViewById(R.id.activity_event_speaker_layout);
    map =

        (LinearLayout)

            findViewById(R.id.map_layout);

    Utils.setGravityCompoundDrawable(eventDescription,R.drawable.profile_info_icon);
    Utils.setCompoundDrawable(timeDurationtext,R.drawable.event_time,ICON_SIZE,ICON_PADDING);
    Utils.setCompoundDrawable(eventWebsite,R.drawable.profile_website_icon,ICON_SIZE,ICON_PADDING);
    Utils.setCompoundDrawable((TextView) findViewById(R.id.location_icon_view_text),R.drawable.profile_location_disabled,ICON_SIZE + 5,ICON_PADDING - 5);

    attending =

        (LinearLayout)

            findViewById(R.id.activity_event_attending_linear_layout);
    // Applied before any data arrives, so the RSVP controls never flash when the flag is off.
    checkForFeatureFlag();
    eventTitle.setTypeface(
        ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));
    // The bound 5 must equal the length of oswaldRegularViewIds.
    for (

        int index = 0;
        index < 5; index++)

    {
      (

          (TextView) findViewById(oswaldRegularViewIds[index])).

          setTypeface(

              oswaldRegularTypeface);
    }}

  /**
   * The follow is added to the followers list before the server call, so the UI can show the new
   * state at once. On success the local object is swapped for the server's copy. On failure the
   * error is reported and the local follow is taken out of the list again.
   */
  private void sendEventFollow() {
    // Bumped first so a fetchEvent already in flight discards its older follower list.
    followChanges++;
    final User currentUser = ForbesApplication.getClient().getCurrentUser();

    // Refreshes the shared Realm so the write starts from its latest state.
    realm.refresh();
    // Built locally without a server id. The success callback matches it to the server's relation
    // by getCompositeKey.
    final FollowRelation follow = new FollowRelation();
    follow.setFolloweeId(event.getId());
    follow.setFollowerId(currentUser.getId());
    follow.setFolloweeType("Event");
    realm.beginTransaction();
    // Added inside a transaction so the button and count can reflect the new follow before the
    // server answers.
    event.getFollowers().add(follow);
    realm.commitTransaction();

    CancelableCallback<FollowRelation> callback = CancelableRequestFactory.callback(
        new retrofit.Callback<FollowRelation>() {
          @Override
          public void success(final FollowRelation followRelation, Response response) {
            // The loop breaks right after the swap because it changes the list it iterates. If no
            // relation matches, nothing is swapped, but the button, count and snackbar are still
            // updated.
            realm.executeTransaction(new Realm.Transaction() {
              @Override
              public void execute(Realm realm) {
                // remove the client created object then add the server created object
                for(FollowRelation cur : event.getFollowers()) {
                  if(cur.getCompositeKey().equals(followRelation.getCompositeKey())) {
                    cur.removeFromRealm();
                    followRelation.setFollower(currentUser);
                    event.getFollowers().add(followRelation);
                    // Writes the whole event, with its updated followers list, back to Realm.
                    realm.copyToRealmOrUpdate(getEvent());
                    break;
                  }
                }
                // followRelation is the server's reply, so the button switches to the followed
                // state here.
                setFollowButtonState(followRelation != null);
                bindFollowCountButton();
                snackbar.show();
              }
            });
          }

          @Override
          public void failure(RetrofitError error) {
            // Logs the error to Crashlytics, then removes the current user's relation, found
            // through getFollow, so the list matches the server again.
            com.crashlytics.android.Crashlytics.logException(error);
            realm.beginTransaction();
            getFollow().removeFromRealm();
            realm.commitTransaction();
          }
        }, FollowRelation.class
    );

    service.followEvent(event.getId(), follow, callback);
  }

  /**
   * Unlike follow, nothing changes locally until the server confirms the delete. The counter is
   * still bumped so a pending fetchEvent cannot restore the relation.
   */
  private void sendEventUnfollow(final FollowRelation follow) {
    followChanges++;
    realm.refresh();
    service.unfollowEvent(event.getId(), follow.getId(),
        new ResponseCallback() {
          @Override
          public void success(Response response) {
            realm.executeTransaction(new Realm.Transaction() {
              @Override
              public void execute(Realm realm) {
                // The passed relation may no longer be valid, for example after an intervening
                // save replaced it. In that case the current user's relation is found by
                // followerId and event is re-read.
                if (follow.isValid()) {
                  follow.removeFromRealm();
                } else {
                  FollowRelation storedFollow = event.getFollowers().where()
                      .equalTo("followerId",
                          ForbesApplication.getClient().getCurrentUser().getId()).findFirst();
                  if (storedFollow != null) {
                    storedFollow.removeFromRealm();
                    event = getQuery();
                  }
                }
                setFollowButtonState(false);
                bindFollowCountButton();
                // The search matches calendar titles containing the event name, so it can find an
                // entry added by addToCalendar. A result of 0 means no match and no dialog.
                int calId = ListSelectedCalendars(event.getName());
                if (calId != 0) {
                  showDeleteDialog(calId);
                }
                snackbar.dismiss();
              }
            });
          }

          @Override
          public void failure(RetrofitError error) {
            // A failure whose cause mentions java.io.EOFException is handled as success.
            // success(null) is fine because success never reads its response argument.
            if (error != null && error.getCause() != null &&
                error.getCause().toString().contains("java.io.EOFException")) {
              success(null);
            } else {
              Toast.makeText(getApplicationContext(), R.string.event_unfollow_error, Toast.LENGTH_SHORT).show();
              realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                  // Writes the relation back so the local followers list again holds the follow
                  // the server kept.
                  realm.copyToRealmOrUpdate(follow);
                }
              });
            }
          }
        }
    );
  }

  /**
   * Order matters: bindSnackBar must run before any follow reply uses the snackbar. initMap goes
   * last, so onMapReady, which reads the event field, finds it set.
   */
  private void setDataToViews(Event event) {
    setEventInfo(event);
    setEventMedia(event);
    setLocationInfo(event);
    setFollowerCount(event);
    setEventTimeDuration(event);
    bindFollowButton();
    bindFollowCountButton();
    bindSnackBar();
    fetchSpeakers();
    initMap();
  }

  /**
   * An empty description is replaced by a fixed notice. The website comes from the event field,
   * not the parameter, so the two are expected to be the same object.
   */
  private void setEventInfo(Event event) {
    eventTitle.setText(event.getName());
    if (event.getDescription().equals("")) {
      String noText = "No Event Information At This Time";
      eventDescription.setText(noText);
    } else {
      eventDescription.setText(event.getDescription());
    }
    setWebsiteInfo();
  }

  /**
   * Media that is missing or has no name falls back to an image named "event_default". Only image
   * types are loaded, so other types leave the picture as the layout defines it.
   */
  private void setEventMedia(Event event) {
    Media media = event.get_media();
    if (media == null || media.getName() == null || media.getName().isEmpty()) {
      media = new Media();
      media.setType("image");
      media.setName("event_default");
    }
    if (media.getType().equalsIgnoreCase("image")) {
      Utils.setImage(picture, media, "event_default.png");
    }
  }

  /**
   * Builds text as weekday, month name and day of the start date, then ", ", then the start and
   * end times from Utils.toAmPmTime joined by " - ". The end date's day is never shown. Locale.US
   * keeps the names in English.
   */
  private void setEventTimeDuration(Event event) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
    Date start = Utils.UTC(event.getStartDate());
    Date end = Utils.UTC(event.getEndDate());
    String timeDurationStr = dateFormat.format(start) + ", ";
    String amStart = Utils.toAmPmTime(start);
    String amEnd = Utils.toAmPmTime(end);
    timeDurationStr += amStart + " - " + amEnd;

    timeDurationtext.setText(timeDurationStr);
  }

  @SuppressWarnings("deprecation")
  private void setFollowButtonState(boolean state) {
    RequestCreator requestCreator ;
    Context context = getApplicationContext();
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

  /**
   * The name is set only when non-empty; otherwise the layout's text stays. The detail reads
   * street then a newline, then city, then ", state". For example, street "1 Main St" with city
   * "Springfield" and no state gives "1 Main St\nSpringfield", and a state alone gives ", NY".
   */
  private void setLocationInfo(Event event) {

    if (event.getEventLocation() != null) {
      LocationMeta meta = event.getEventLocation().getMeta();
      if (meta != null) {
        if (!TextUtils.isEmpty(meta.getName())) {
          eventLocation.setText(meta.getName());
        }

        String address = "";
        if (!TextUtils.isEmpty(meta.getStreet())) {
          address += meta.getStreet() + "\n";
        }
        if (!TextUtils.isEmpty(meta.getCity())) {
          address += meta.getCity();
        }
        if (!TextUtils.isEmpty(meta.getState())) {
          address += ", " + meta.getState();
        }
        eventLocationDetail.setText(address);
      }
    }
  }

  /**
   * Adds one like_row per speaker, with white text and its border hidden. Rows are appended
   * without clearing the container. Both speaker views become visible only when the list is
   * non-empty.
   */
  private void setSpeakers(List<User> speakers) {
    for (int i = 0; i < speakers.size(); i++) {
      LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
      View speakerLike = inflater.inflate(R.layout.like_row, null);
      UserBadge userBadge = (UserBadge) speakerLike.findViewById(R.id.like_row_user_badge);
      userBadge.setTextColorWhite();
      speakerLike.findViewById(R.id.like_row_border).setVisibility(View.GONE);
      userBadge.render(speakers.get(i), true, false);
      speakerContainer.addView(speakerLike);
    }
    speakerLayout.setVisibility(speakers.size() == 0 ? View.GONE : View.VISIBLE);
    speakerContainer.setVisibility(speakers.size() == 0 ? View.GONE : View.VISIBLE);
  }

  private void setWebsiteInfo() {
    if (!TextUtils.isEmpty(event.getWebsite())) {
      eventWebsite.setText(event.getWebsite());
      eventWebsite.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          TextView view = (TextView) v;
          String url = view.getText().toString();
          if (!url.toLowerCase().contains("http")) {
            url = "http://" + url;
          }

          ForbesBrowser.openUrl(v.getContext(), url);
        }
      });
    } else {
      eventWebsite.setVisibility(View.GONE);
    }
  }

  /**
   * Remove deletes the calendar row with the given id; Cancel closes the dialog with no other
   * effect.
   */
  private void showDeleteDialog(final int calendarEventId) {
    new AlertDialog.Builder(this).setMessage("Are you sure you want to remove this event?")
        .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            DeleteCalendarEntry(calendarEventId);
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }).create().show();
  }

  /**
   * Returns address strings from most to least specific, and each needs both city and state. For
   * example, name "Hall", no street, city "Austin" and state "TX" give ["Hall, Austin, TX",
   * "Austin, TX"]. A missing city or state gives an empty list, so no calendar location and no map
   * marker.
   */
  public ArrayList<String> getAddressString(LocationMeta meta) {
    ArrayList<String> result = new ArrayList<>();
    String name = meta.getName();
    String street = meta.getStreet();
    String city = meta.getCity();
    String state = meta.getState();
    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
      result.add(name + ", " + city + ", " + state);
    }
    if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
      result.add(street + ", " + city + ", " + state);
    }
    if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
      result.add(city + ", " + state);
    }
    return result;
  }

  /**
   * Used by the follow success callback to write the current event back to Realm.
   */
  public Event getEvent() {

    return event;
  }

  /**
   * Views must be bound before setDataToViews runs. The speaker section stays hidden until
   * fetchSpeakers returns speakers. If the id is empty, nothing is filled in and the map is never
   * set up; an event not stored locally is filled in when the server answers.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_event_detail);

    // subscribe to the bus
    ForbesApplication.getBus().register(this);

    // design related
    initViews();

    Intent intent = getIntent();
    // A missing extra gives null, which the isEmpty check below treats like an empty id.
    eventId = intent.getStringExtra(BUNDLE_EVENT_ID);

    // data related
    this.realm = ForbesApplication.getRealm();
    // realm, client and service must be set before getQuery and fetchEvent run below.
    this.client = ForbesApplication.getClient();
    this.service = ForbesApplication.getClient().getEventService();

    // Both speaker views stay hidden until setSpeakers receives at least one speaker.
    speakerLayout.setVisibility(View.GONE);
    speakerContainer.setVisibility(View.GONE);

    if (!TextUtils.isEmpty(eventId)) {
      // A stored copy is shown at once, and fetchEvent still runs to bring in followers the stored
      // copy may lack.
      event = getQuery();
      if (event != null) {
        setDataToViews(event);
      }
      fetchEvent();
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {

    mMap = googleMap;
    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    // Enable / Disable zooming controls
    mMap.getUiSettings().setZoomControlsEnabled(true);

    EventLocation location = event.getEventLocation();
    if (location == null) {
      hideMap();
    } else {
      LocationMeta meta = location.getMeta();
      if (meta != null) {
        setMapLocationFromAddress(getAddressString(meta), mMap);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default: result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onTouch() {
    mScrollView.requestDisallowInterceptTouchEvent(true);
  }

  /**
   * Replaces the field only; no views are refreshed.
   */
  public void setEvent(Event event) {

    this.event = event;
  }

  /**
   * Shows the size of the given event's followers list, without rebinding the click handler.
   */
  public void setFollowerCount(Event event) {

    followerCount.setText("" +  event.getFollowers().size());
  }

  /**
   * Candidates are geocoded in order, off the main thread as the geocoder waits on the network, and
   * the loop stops at the first one that finds a place. An IOException ends the search; addresses
   * then holds the last completed result or null, and no marker is added. The marker is set on
   * the main thread.
   */
  public void setMapLocationFromAddress(final ArrayList<String> addressCandidates, final GoogleMap googleMap) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        List<Address> addresses = null;
        Geocoder geoCoder =
            new Geocoder(EventActivity.this, Locale.getDefault());

        try {
          // Each candidate asks the Geocoder for at most one result, so an empty or null answer
          // moves on to the next, less specific string.
          for (int i = 0; i < addressCandidates.size(); i++) {
            addresses = geoCoder.getFromLocationName(addressCandidates.get(i), 1);
            if (addresses != null && addresses.size() > 0) {
              break;
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        final List<Address> found = addresses;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Only the first address found is used; the camera moves there at ZOOM and a marker is
            // added at the same point.
            if (found != null && found.size() != 0) {
              double latitude = found.get(0).getLatitude();
              double longitude = found.get(0).getLongitude();

              LatLng coord = new LatLng(latitude, longitude);
              googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, ZOOM));
              googleMap.addMarker(new MarkerOptions().position(coord));
            }
          }
        });
      }
    }).start();
  }
}
