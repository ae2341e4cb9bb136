/*
 * Drives the event feed, summit agenda, event detail, attendee list and job board screens under
 * Robolectric, against the servers that TestApp.servers() runs for each test. The tests check both
 * what the screens show and what ends up in the server's collections. Most tests seed data by
 * adding JSON objects straight into TestApp.api collections before logging in. They then open a
 * screen from the More menu and poll with TestApp.await for loads that finish asynchronously.
 * Screens started by a click are not launched on their own: start() builds each one from the
 * intent the previous screen recorded. The class-wide LondonGeocoder shadow answers geocoding for
 * event maps, and one test swaps in NullGeocoder.
 */
package com.tellatro.under30.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellatro.under30.R;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.adapter.ListAdapter;
import com.tellatro.under30.model.Event;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.RealmJob;
import com.tellatro.under30.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OutsideServicesTest.LondonGeocoder.class)
public class EventsJobsTest {

    /**
     * Each test runs inside this rule; both the seeding through TestApp.api and the HTTP traffic
     * the screens make depend on it.
     */
    @Rule
    public final TestRule servers = TestApp.servers();

    /**
     * Robolectric records started intents without launching them. This helper checks that the
     * recorded intent targets the expected screen class, then builds the screen with setup(),
     * which takes it through create, start and resume so its views exist. A null intent, meaning
     * nothing was started, fails here with a NullPointerException rather than opening a wrong
     * screen.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Reads the adapter's data rather than the row views, mapping each Event to its name and
     * anything else to a RealmJob title, so it serves both the event and job lists; the cast means
     * the list must hold only those two types.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Object item : ((ListAdapter<?>) list.getAdapter()).getItems()) {
            names.add(item instanceof Event ? ((Event) item).getName() : ((RealmJob) item).getTitle());
        }
        return names;
    }

    /**
     * Waits until the adapter holds exactly these names in this order and the RecyclerView has one
     * attached child per item. Checking the child count keeps callers from clicking getChildAt
     * before rows exist; for example, awaitRows(list, "A", "B") keeps waiting while the adapter
     * has both items but only one row is laid out.
     */
    private static void awaitRows(final RecyclerView list, String... names) throws Exception {
        final List<String> expected = Arrays.asList(names);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return names(list).equals(expected) && list.getChildCount() == expected.size();
            }
        });
    }

    /** Picks a filter from the dialog that the filter button opens. */
    private static void filter(Activity feed, int index) {
        // Each click opens a new dialog, so getLatestDialog is the one just shown. The tests treat
        // index 0 as showing everything and 1 and 2 as the narrower filters.
        feed.findViewById(R.id.event_filter_button).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is made from the dialog's adapter and the
        // list's click listener fires as for a real tap; index is passed as both position and id.
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
    }

    /**
     * Polls the view's current text on every check, so text filled in after a network answer is
     * caught; id must name a TextView on that screen.
     */
    private static void awaitText(final Activity screen, final int id, final String text) throws Exception {
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) screen.findViewById(id)).getText().toString());
            }
        });
    }

    /**
     * Compares the server-side count of follow relations with the wanted state. true waits for at
     * least one relation and false waits for none, so a duplicated follow still counts as
     * following.
     */
    private static void awaitFollows(final String followerId, final String followeeId, final boolean follows) throws Exception {
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return (TestApp.follows(followerId, followeeId) > 0) == follows;
            }
        });
    }

    /**
     * Seeds a follow directly into the server's Follow collection, with an id made of f- followed
     * by both ids. The ids are spliced into the JSON text unescaped, so they must hold no quotes;
     * type names the followee's model, such as Event.
     */
    private static void addFollow(String followerId, String followeeId, String type) {
        TestApp.api.collection("Follow").add(JsonParser.parseString("{\"id\": \"f-" + followerId + followeeId + "\", \"followerId\": \""
                + followerId + "\", \"followeeId\": \"" + followeeId + "\", \"followeeType\": \"" + type + "\"}").getAsJsonObject());
    }

    /**
     * Opens an event from the full Events feed, whose seeded rows are the two names awaited here.
     * name must be one of them, or indexOf gives -1 and getChildAt returns null. Waiting for the
     * title makes sure the detail screen has loaded the event before the caller acts on it.
     */
    private static EventActivity openEvent(MainActivity main, String name) throws Exception {
        EventFeedActivity feed = TestApp.openFromMore(main, "Events", EventFeedActivity.class);
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.frag_event_feed_list);
        awaitRows(list, "Founders Breakfast", "Finance Meetup");
        // The adapter position and the child index match here because awaitRows confirmed that
        // every item has an attached row.
        list.getChildAt(names(list).indexOf(name)).performClick();
        EventActivity event = start(EventActivity.class, shadowOf(feed).getNextStartedActivity());
        awaitText(event, R.id.activity_event_title, name);
        return event;
    }

    @Test
    public void theEventsRowListsUpcomingEventsAndFiltersThoseIAttendOrHost() throws Exception {
        // The seeded follow makes the member an attendee of e-meetup before login, so the
        // attending filter has something to keep.
        addFollow("u-alice", "e-meetup", "Event");
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        EventFeedActivity feed = TestApp.openFromMore(main, "Events", EventFeedActivity.class);
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.frag_event_feed_list);
        awaitRows(list, "Founders Breakfast", "Finance Meetup");

        // Index 1 keeps only the events the member follows, and the filter button then carries
        // that filter's label.
        filter(feed, 1);
        awaitRows(list, "Finance Meetup");
        assertEquals("EVENTS I AM ATTENDING", ((TextView) feed.findViewById(R.id.event_filter_button)).getText().toString());
        // Index 2 keeps the other seeded event, which the test name ties to hosting; index 0
        // brings both back.
        filter(feed, 2);
        awaitRows(list, "Founders Breakfast");
        filter(feed, 0);
        awaitRows(list, "Founders Breakfast", "Finance Meetup");
    }

    @Test
    public void theSummitAgendaFiltersByTheSummitFilters() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        UnderThirtySummitActivity summit = TestApp.openFromMore(main, "Under 30 Summit", UnderThirtySummitActivity.class);
        ListView rows = (ListView) summit.findViewById(R.id.more_list);
        assertEquals("Agenda", rows.getItemAtPosition(0));
        // The first More row must be the agenda; clicking it records an intent for the event feed,
        // which start() then builds.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        EventFeedActivity agenda = start(EventFeedActivity.class, shadowOf(summit).getNextStartedActivity());
        RecyclerView list = (RecyclerView) agenda.findViewById(R.id.frag_event_feed_list);
        awaitRows(list, "Summit Opening Night", "Founders Breakfast");

        // The agenda applies the summit's own filters, so the same indices 1 and 2 pick different
        // subsets here than in the plain feed.
        filter(agenda, 1);
        awaitRows(list, "Summit Opening Night");
        filter(agenda, 2);
        awaitRows(list, "Founders Breakfast");
    }

    @Test
    public void anEventShowsItsSpeakersAndAnRsvpGoesIntoTheCalendarAndOutAgain() throws Exception {
        // Registers a content provider under the calendar authority, so the app's calendar inserts
        // and deletes land in its titles map, which the test reads later.
        TestCalendar calendar = Robolectric.setupContentProvider(TestCalendar.class, "com.android.calendar");
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        final EventActivity event = openEvent(main, "Finance Meetup");
        final View speakers = event.findViewById(R.id.activity_event_speakers);
        // The speaker section is filled after the event loads, so the test waits for it to become
        // visible before reading the first speaker's name.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return speakers.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Dana Ruiz", ((TextView) speakers.findViewById(R.id.user_full_name)).getText().toString());

        // The first tap sends an RSVP: the server gains the follow and the count rises to 1. The
        // snackbar it shows offers to add the event to the calendar.
        event.findViewById(R.id.event_follow_btn).performClick();
        awaitFollows("u-alice", "e-meetup", true);
        awaitText(event, R.id.activity_event_attandence_count, "1");
        // Tapping the snackbar action must write exactly one calendar entry, titled with the event
        // name.
        event.findViewById(R.id.snackbar_action).performClick();
        assertEquals(Arrays.asList("Finance Meetup"), new ArrayList<>(calendar.titles.values()));

        // The second tap cancels the RSVP and then asks whether to remove the calendar entry.
        // Confirming runs the delete, and idling the main looper lets the posted work finish
        // before the calendar is checked.
        event.findViewById(R.id.event_follow_btn).performClick();
        awaitFollows("u-alice", "e-meetup", false);
        awaitText(event, R.id.activity_event_attandence_count, "0");
        // This confirmation is the platform AlertDialog, not the support AlertDialog that filter()
        // reads.
        android.app.AlertDialog remove = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to remove this event?", shadowOf(remove).getMessage().toString());
        remove.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calendar.titles.isEmpty());
    }

    @Test
    public void anRsvpTheServerCannotCancelStays() throws Exception {
        // The RSVP exists when the screen loads, so the count starts at 1. Clearing the server's
        // Follow collection afterwards leaves the app holding a relation the server no longer has.
        addFollow("u-alice", "e-meetup", "Event");
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        EventActivity event = openEvent(main, "Finance Meetup");
        awaitText(event, R.id.activity_event_attandence_count, "1");
        TestApp.api.collection("Follow").clear();

        // Cancelling now fails on the server, so the screen must show the unfollow error toast and
        // keep the count at 1 rather than lowering it.
        event.findViewById(R.id.event_follow_btn).performClick();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(event.getString(R.string.event_unfollow_error), ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) event.findViewById(R.id.activity_event_attandence_count)).getText().toString());
    }

    @Test
    public void theAttendeesOfAnEventCanBeFollowedAndUnfollowed() throws Exception {
        // Seeds one other attendee, so the attendee list has exactly one row.
        addFollow("u-eli", "e-meetup", "Event");
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        EventActivity event = openEvent(main, "Finance Meetup");
        // Tapping the attendance count opens the attendee list screen.
        event.findViewById(R.id.activity_event_attandence_count).performClick();
        final AttendingActivity attendees = start(AttendingActivity.class, shadowOf(event).getNextStartedActivity());
        final RecyclerView list = (RecyclerView) attendees.findViewById(R.id.activity_like_list_list);
        // The check also requires the list screen not to be finishing, so a screen that closes
        // itself cannot pass with a stale row.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1 && !attendees.isFinishing();
            }
        });
        assertEquals("Eli Novak", ((TextView) list.getChildAt(0).findViewById(R.id.user_full_name)).getText().toString());
        assertEquals("1", ((TextView) attendees.findViewById(R.id.activity_like_count)).getText().toString());

        // circle_like_btn marks "not followed" and circle_like_btn_gold marks "followed". The
        // button is disabled while its request runs, so the test waits for it to be enabled again
        // before reading the new background.
        View follow = list.getChildAt(0).findViewById(R.id.user_follow_btn);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals(R.drawable.circle_like_btn, shadowOf(follow.getBackground()).getCreatedFromResId());
        follow.performClick();
        awaitFollows("u-alice", "u-eli", true);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildAt(0).findViewById(R.id.user_follow_btn).isEnabled();
            }
        });
        // Exactly one relation, so the tap did not post twice.
        assertEquals(1, TestApp.follows("u-alice", "u-eli"));
        // The button is looked up again because the row may have been rebound when the answer
        // arrived.
        follow = list.getChildAt(0).findViewById(R.id.user_follow_btn);
        assertEquals(R.drawable.circle_like_btn_gold, shadowOf(follow.getBackground()).getCreatedFromResId());
        follow.performClick();
        awaitFollows("u-alice", "u-eli", false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEventOpenedFromAPostShowsWhoAttends() throws Exception {
        // Native graphics mode gives real bitmaps, so the event picture loaded at the end has
        // actual pixel content.
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        final RecyclerView feed = (RecyclerView) main.findViewById(R.id.frag_feed_list);
        // The home feed must first render an event post; that post's content block opens the event
        // it refers to.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return feed.findViewById(R.id.feed_event_post_content_layout) != null;
            }
        });
        feed.findViewById(R.id.feed_event_post_content_layout).performClick();
        EventActivity event = start(EventActivity.class, shadowOf(main).getNextStartedActivity());
        awaitText(event, R.id.activity_event_attandence_count, "1");
        assertEquals("Summit Opening Night", ((TextView) event.findViewById(R.id.activity_event_title)).getText().toString());
        TestApp.awaitPicture((ImageView) event.findViewById(R.id.activity_event_picture), "under30/events/opening");
    }

    @Test
    public void theJobBoardListsJobsAndAJobIsSavedAndUnsaved() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        JobListingActivity board = TestApp.openFromMore(main, "Job Board", JobListingActivity.class);
        RecyclerView list = (RecyclerView) board.findViewById(R.id.frag_job_feed_list);
        // The rows come in the listed order, so child 1 is the second job, whose detail screen is
        // checked next.
        awaitRows(list, "Product Designer", "Backend Engineer");
        list.getChildAt(1).performClick();
        JobActivity job = start(JobActivity.class, shadowOf(board).getNextStartedActivity());
        awaitText(job, R.id.activity_job_title, "Backend Engineer");
        assertEquals("Loomwise", ((TextView) job.findViewById(R.id.activity_job_company_name)).getText().toString());
        assertEquals("Own the order service", ((TextView) job.findViewById(R.id.responsibility_item_text_view)).getText().toString());
        assertEquals("Alice Chen", ((TextView) job.findViewById(R.id.activity_job_contact_name)).getText().toString());

        // A final alias lets the anonymous Callable read the job screen.
        final JobActivity saved = job;
        job.findViewById(R.id.job_follow_btn).performClick();
        awaitFollows("u-alice", "j-engineer", true);
        // Waiting for the first follower's id to be filled in means the server has answered, so
        // the second tap does not race the first request.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return saved.getJob().getFollowers().get(0).getId() != null;
            }
        });
        job.findViewById(R.id.job_follow_btn).performClick();
        awaitFollows("u-alice", "j-engineer", false);
    }

    @Test
    public void aRowBoundAgainShowsNoPlaceOrCompanyItsNewItemLacks() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        EventFeedActivity feed = TestApp.openFromMore(main, "Events", EventFeedActivity.class);
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.frag_event_feed_list);
        awaitRows(list, "Founders Breakfast", "Finance Meetup");
        // Adds a third event by copying the seeded one at index 2 with a new id, name and start
        // date, then drops its location. Picking filter 0 again reloads the feed, so the new item
        // is bound into a row view.
        addCopy("Event", 2, "Pop-up Lunch", "startDate", "2030-10-01T12:00:00.000Z").remove("eventLocation");
        filter(feed, 0);
        View row = firstRow(list, "Pop-up Lunch", "Founders Breakfast", "Finance Meetup");
        // The time-and-location line must be empty, not showing a location left over from an
        // earlier binding.
        assertEquals("", ((TextView) row.findViewById(R.id.event_feed_time_location)).getText().toString());

        UnderThirtySummitActivity summit = TestApp.openFromMore(main, "Under 30 Summit", UnderThirtySummitActivity.class);
        ListView rows = (ListView) summit.findViewById(R.id.more_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        EventFeedActivity agenda = start(EventFeedActivity.class, shadowOf(summit).getNextStartedActivity());
        list = (RecyclerView) agenda.findViewById(R.id.frag_event_feed_list);
        awaitRows(list, "Summit Opening Night", "Founders Breakfast");
        // Same check on the agenda: a copy of its first event, minus the location.
        addCopy("Event", 0, "Morning Run", "startDate", "2030-10-01T12:00:00.000Z").remove("eventLocation");
        filter(agenda, 0);
        row = firstRow(list, "Morning Run", "Summit Opening Night", "Founders Breakfast");
        // Without a location, the agenda row shows only the time. The expected text is built from
        // the start date read back from the adapter's item, through the same UTC and AM/PM
        // conversion.
        Event run = (Event) ((ListAdapter<?>) list.getAdapter()).getItems().get(0);
        assertEquals(Utils.toAmPmTime(Utils.UTC(run.getStartDate())),
                ((TextView) row.findViewById(R.id.agenda_event_feed_time_location)).getText().toString());

        JobListingActivity board = TestApp.openFromMore(main, "Job Board", JobListingActivity.class);
        list = (RecyclerView) board.findViewById(R.id.frag_job_feed_list);
        awaitRows(list, "Product Designer", "Backend Engineer");
        // Copies the first job under a new title and creation date, and drops its company.
        addCopy("JobListing", 0, "Intern", "dateCreated", "2026-08-01T09:00:00.000Z").remove("company");
        // The refresh listener is read from the SwipeRefreshLayout's private mListener field by
        // reflection and invoked directly, doing what a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(board.findViewById(R.id.frag_job_feed_swipe_layout))).onRefresh();
        row = firstRow(list, "Intern", "Product Designer", "Backend Engineer");
        assertEquals("", ((TextView) row.findViewById(R.id.job_feed_company_name)).getText().toString());
    }

    @Test
    public void aFollowAnsweredAfterTheRowShowsAnotherAttendeeMarksTheOneTapped() throws Exception {
        // Two attendees are seeded; the adapter puts u-ben at position 0 and u-eli at position 1,
        // as the casts below rely on.
        addFollow("u-eli", "e-meetup", "Event");
        addFollow("u-ben", "e-meetup", "Event");
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        EventActivity event = openEvent(main, "Finance Meetup");
        event.findViewById(R.id.activity_event_attandence_count).performClick();
        AttendingActivity attendees = start(AttendingActivity.class, shadowOf(event).getNextStartedActivity());
        final RecyclerView list = (RecyclerView) attendees.findViewById(R.id.activity_like_list_list);
        TestApp.await(() -> list.getChildCount() == 2);
        List<?> rows = ((ListAdapter<?>) list.getAdapter()).getItems();
        FollowRelation ben = (FollowRelation) rows.get(0), eli = (FollowRelation) rows.get(1);
        assertEquals("Eli Novak", eli.getFollower().getFullName());

        // Taps follow on the row at child 1, which shows u-eli, then rebinds that same holder to
        // position 0 before the server answers. The answer must mark the tapped follower as
        // followed and leave the row's current follower unmarked, with the button showing the
        // not-followed drawable.
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(1));
        final View follow = row.itemView.findViewById(R.id.user_follow_btn);
        follow.performClick();
        list.getAdapter().bindViewHolder(row, 0); // the row is recycled for Ben before the answer comes
        awaitFollows("u-alice", "u-eli", true);
        // follow is the same button object, now bound to position 0; it is enabled again once the
        // answer is handled.
        TestApp.await(follow::isEnabled);
        assertTrue(eli.getFollower().getIsFollowing());
        assertFalse(ben.getFollower().getIsFollowing());
        assertEquals(R.drawable.circle_like_btn, shadowOf(follow.getBackground()).getCreatedFromResId());
    }

    /**
     * Waits until the adapter holds exactly these names and position 0 has a holder, then returns
     * that row's view. Unlike awaitRows, it does not need every row to be attached.
     */
    private static View firstRow(final RecyclerView list, String... names) throws Exception {
        final List<String> expected = Arrays.asList(names);
        TestApp.await(() -> names(list).equals(expected) && list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Deep-copies the stored object at index so the original is untouched. It gives the copy the
     * id x- plus the name, sets name for events or title for other models, sets the given date
     * key, and appends the copy to the collection. It returns the object it added, which callers
     * then edit further.
     */
    private static JsonObject addCopy(String model, int index, String name, String dateKey, String date) {
        JsonObject copy = TestApp.api.collection(model).get(index).deepCopy();
        copy.addProperty("id", "x-" + name);
        copy.addProperty(model.equals("Event") ? "name" : "title", name);
        copy.addProperty(dateKey, date);
        TestApp.api.collection(model).add(copy);
        return copy;
    }

    @Test
    public void aJobFollowTheServerNeverGotIsTakenBack() throws Exception {
        JobListingActivity board = TestApp.openFromMore(TestApp.login("alice@example.com", "alice-pass1"), "Job Board", JobListingActivity.class);
        RecyclerView list = (RecyclerView) board.findViewById(R.id.frag_job_feed_list);
        awaitRows(list, "Product Designer", "Backend Engineer");
        list.getChildAt(1).performClick();
        final JobActivity job = start(JobActivity.class, shadowOf(board).getNextStartedActivity());
        awaitText(job, R.id.activity_job_title, "Backend Engineer");
        // Stopping the API server makes the follow request fail. The follower is already on the
        // job when the click returns, as checked at once, and it must be removed again once the
        // failure is handled.
        TestApp.api.stop();
        job.findViewById(R.id.job_follow_btn).performClick();
        assertEquals(1, job.getJob().getFollowers().size());
        TestApp.await(() -> job.getJob().getFollowers().isEmpty());
    }

    @Test
    public void anRsvpTheServerRefusesIsTakenBackAndALaterOneIsSent() throws Exception {
        final EventActivity event = openEvent(TestApp.login("alice@example.com", "alice-pass1"), "Finance Meetup");
        // Takes the meetup out of the server's Event collection so the RSVP is refused, while the
        // screen keeps its loaded copy; the local follower must then be dropped. Putting the
        // object back lets the second tap succeed, showing that the failed attempt left nothing
        // that blocks a new RSVP.
        JsonObject meetup = TestApp.api.collection("Event").stream().filter(e -> e.get("id").getAsString().equals("e-meetup")).findFirst().get();
        TestApp.api.collection("Event").remove(meetup);
        event.findViewById(R.id.event_follow_btn).performClick();
        TestApp.await(() -> event.getEvent().getFollowers().isEmpty());
        TestApp.api.collection("Event").add(meetup);
        event.findViewById(R.id.event_follow_btn).performClick();
        awaitFollows("u-alice", "e-meetup", true);
    }

    /** The device's geocoder where it answers null for no match, as the platform's may; it notes a call on the main thread. */
    @Implements(Geocoder.class)
    public static class NullGeocoder extends OutsideServicesTest.LondonGeocoder {
        /**
         * Set by any lookup made on the main looper's thread. The shadow never clears it, so each
         * test using it must reset it first. It is static so a test can read it without a handle
         * on the shadow instance.
         */
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // The OR-assignment keeps a true once it is set, so a single main-thread call among
            // many lookups is still caught.
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            List<Address> found = super.getFromLocationName(name, maxResults);
            // Turns LondonGeocoder's empty list into null, so every address except its one known
            // address gets a null answer.
            return found.isEmpty() ? null : found;
        }
    }

    @Test
    @Config(shadows = NullGeocoder.class)
    public void theMapIsGeocodedOffTheMainThreadPastACandidateWithNoMatch() throws Exception {
        // Reset first, because the static flag would otherwise keep a value from an earlier run.
        NullGeocoder.onMainThread = false;
        EventActivity event = openEvent(TestApp.login("alice@example.com", "alice-pass1"), "Finance Meetup");
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) event.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        // Waits for exactly one marker, whose latitude must match the geocoder's one known
        // address. That means a null answer for another candidate did not stop the search, and the
        // flag then shows that no lookup ran on the main thread.
        TestApp.await(() -> map[0] != null && map[0].markers.size() == 1);
        assertEquals(51.5131, map[0].markers.get(0).getPosition().latitude, 1e-6);
        assertFalse(NullGeocoder.onMainThread);
    }
}
