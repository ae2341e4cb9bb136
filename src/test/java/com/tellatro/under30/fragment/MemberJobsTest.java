/*
 * Drives the logged-in app under Robolectric through the member directory and its search and
 * filters. It also covers member and own profiles, following and follow lists, and the profile
 * editor with its interests, work entries, photo and validation. Each test logs in through TestApp
 * and reaches screens by tapping views. It polls with TestApp.await until asynchronous answers
 * show in views, then checks what the API stored by reading it through user(). RecyclerViews are
 * measured and laid out by hand before their rows are read, so the rows exist as children.
 */
package com.tellatro.under30.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.activity.CreatePostActivity;
import com.tellatro.under30.activity.EditProfileActivity;
import com.tellatro.under30.activity.FollowListActivity;
import com.tellatro.under30.activity.ForbesBrowser;
import com.tellatro.under30.activity.MainActivity;
import com.tellatro.under30.activity.MemberActivity;
import com.tellatro.under30.adapter.UserAdapter;
import com.tellatro.under30.model.CreatePostUri;
import com.tellatro.under30.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

    @Rule
    public final TestRule servers = TestApp.servers();

    @Test
    public void theDirectoryListsSearchesAndFiltersMembers() throws Exception {
        final MainActivity main = directory("alice@example.com", "alice-pass1");
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.frag_directory_list);
        // The full five-entry directory is the baseline; each search below must narrow it.
        awaitNames(list, "ALICE CHEN", "BEN OKAFOR", "DANA RUIZ", "ELI NOVAK", "NORTHWIND BANK");

        ((EditText) main.findViewById(R.id.directory_search_field)).setText("north");
        // Lower-case search text still finds the name that the list shows in upper case.
        awaitNames(list, "NORTHWIND BANK");
        // By organisation: the answer keeps each member's organisation.
        ((EditText) main.findViewById(R.id.directory_search_field)).setText("capit");
        awaitNames(list, "BEN OKAFOR");
        // A member's title row reads as job title, " @ ", then organisation.
        assertEquals("Analyst @ Harbor Capital", text(list.getChildAt(0), R.id.directory_member_title));

        ((EditText) main.findViewById(R.id.directory_search_field)).setText("");
        // The search is cleared first, so only the industry filter narrows the list.
        View filter = filterDialog(main);
        filter.findViewById(R.id.directory_filter_industry_title).performClick();
        pick("Media");
        filter.findViewById(R.id.directory_apply_filter_button).performClick();
        awaitNames(list, "DANA RUIZ", "ELI NOVAK");
        // After a filter is applied, the filter button shows the chosen industry in upper case.
        assertEquals("MEDIA", ((TextView) main.findViewById(R.id.directory_filter_button)).getText().toString());
    }

    @Test
    public void badgeYearBadgeAndPlaceFiltersEachNarrowTheDirectory() throws Exception {
        MainActivity main = directory("alice@example.com", "alice-pass1");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.frag_directory_list);
        awaitNames(list, "ALICE CHEN", "BEN OKAFOR", "DANA RUIZ", "ELI NOVAK", "NORTHWIND BANK");
        View filter = filterDialog(main);
        filter.findViewById(R.id.directory_filter_badge_title).performClick();
        // The badge list entry combines badge name and year.
        pick("30 Under 30 - 2016");
        filter.findViewById(R.id.directory_apply_filter_button).performClick();
        awaitNames(list, "ALICE CHEN");

        filter = filterDialog(main);
        filter.findViewById(R.id.directory_filter_badge_title).performClick();
        pick("Summiteer");
        filter.findViewById(R.id.directory_apply_filter_button).performClick();
        awaitNames(list, "DANA RUIZ");

        filter = filterDialog(main);
        final AutoCompleteTextView place = (AutoCompleteTextView) filter.findViewById(R.id.directory_filter_location_autocomplete);
        place.setText("Berl");
        // Place suggestions arrive asynchronously, so the test waits for exactly one before
        // reading it.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return place.getAdapter().getCount() == 1;
            }
        });
        // With a null convertView, getView builds a fresh row, whose text1 holds the suggestion
        // text.
        assertEquals("Berlin, Germany", text(((ListAdapter) place.getAdapter()).getView(0, null, (ViewGroup) place.getParent()), android.R.id.text1));
        // The click listener is called directly with a null parent and view, so it picks the
        // suggestion by position 0 alone.
        place.getOnItemClickListener().onItemClick(null, null, 0, 0);
        filter.findViewById(R.id.directory_apply_filter_button).performClick();
        awaitNames(list, "ELI NOVAK");
        // The button label keeps only the city, upper-cased, not the country.
        assertEquals("BERLIN", ((TextView) main.findViewById(R.id.directory_filter_button)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aProfileShowsTheMemberAndTheirPosts() throws Exception {
        RecyclerView rows = profile(directory("alice@example.com", "alice-pass1"), "DANA RUIZ");
        // Row 0 is the profile header, and posts start at row 1.
        View header = rows.getChildAt(0);
        assertEquals("Dana Ruiz", text(header, R.id.activity_member_profile_feed_full_name));
        assertEquals("Toronto, ON", text(header, R.id.activity_member_profile_feed_city));
        assertEquals("Speaking about local news at the summit.", text(header, R.id.activity_member_profile_feed_bio));
        assertEquals("1", text(header, R.id.activity_member_profile_follower_count));
        assertEquals("0", text(header, R.id.activity_member_profile_following_count));
        // The badge label carries the badge count in parentheses.
        assertEquals("Badges(2)", text(header, R.id.profile_badge_label));
        assertEquals("See you at the #summit this fall! Alice Chen will be on my panel.", text(rows.getChildAt(1), R.id.feed_post_content));
        // TestApp.awaitPicture is given the image's public id that the header should load.
        TestApp.awaitPicture((ImageView) header.findViewById(R.id.activity_member_profile_feed_picture), "under30/people/dana");
    }

    @Test
    public void theProfileFollowButtonFollowsThenUnfollows() throws Exception {
        final RecyclerView rows = profile(directory("alice@example.com", "alice-pass1"), "ELI NOVAK");
        View follow = rows.getChildAt(0).findViewById(R.id.activity_member_profile_feed_follow);
        // The drawable resource the button background came from shows the follow state: the plain
        // circle when not following and the gold one when following.
        assertEquals(R.drawable.circle_like_btn, shadowOf(follow.getBackground()).getCreatedFromResId());

        follow.performClick();
        // The follower count moving from 0 to 1 shows the follow answer has arrived. Only then are
        // the stored follow and the button checked.
        awaitText(rows, R.id.activity_member_profile_follower_count, "1");
        assertEquals(1, TestApp.follows("u-alice", "u-eli"));
        assertEquals(R.drawable.circle_like_btn_gold, shadowOf(follow.getBackground()).getCreatedFromResId());

        follow.performClick();
        // A second tap undoes the follow: the count returns to 0 and the stored follow is gone.
        awaitText(rows, R.id.activity_member_profile_follower_count, "0");
        assertEquals(0, TestApp.follows("u-alice", "u-eli"));
        assertEquals(R.drawable.circle_like_btn, shadowOf(follow.getBackground()).getCreatedFromResId());
    }

    @Test
    public void myProfileListsMyFollowersAndWhoIFollow() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        final RecyclerView rows = ownProfile(main);
        rows.getChildAt(0).findViewById(R.id.activity_member_profile_follower_count_holder).performClick();
        // Both lists use the same activity class. Its action bar title depends on which count
        // holder was tapped.
        FollowListActivity followers = TestApp.open(FollowListActivity.class);
        assertEquals("Followers", followers.getSupportActionBar().getTitle());
        // The count label and the names must match, with the names in this order.
        awaitFollowList(followers, "2", "Ben Okafor", "Eli Novak");

        rows.getChildAt(0).findViewById(R.id.activity_member_profile_following_count_holder).performClick();
        FollowListActivity following = TestApp.open(FollowListActivity.class);
        assertEquals("Following", following.getSupportActionBar().getTitle());
        awaitFollowList(following, "1", "Dana Ruiz");
    }

    @Test
    public void aLinkedTwitterHandleShowsOnMyOwnProfileAlone() throws Exception {
        MainActivity main = directory("alice@example.com", "alice-pass1");
        CreatePostActivity compose = TestApp.composer(main);
        // Signing in here is what makes the next post go to Twitter.
        TestApp.signInToTwitter(compose);
        // The first post to Twitter takes the handle.
        ((EditText) compose.findViewById(R.id.activity_create_post_compose)).setText("On air");
        shadowOf(compose).clickMenuItem(R.id.action_create_post);
        // The post reaching Twitter is the point at which the linked handle is stored.
        TestApp.await(() -> TestApp.twitter.statuses.size() == 1);
        // Another member's profile hides the Twitter row entirely (GONE) rather than showing it
        // empty.
        assertEquals(View.GONE, profile(main, "DANA RUIZ").getChildAt(0).findViewById(R.id.activity_member_profile_feed_twitter).getVisibility());
        assertEquals("@" + TwitterServer.LOCAL_SCREEN_NAME, text(ownProfile(main).getChildAt(0), R.id.activity_member_profile_feed_twitter));
    }

    @Test
    public void tappingTheFacebookRowOpensTheStoredLink() throws Exception {
        RecyclerView rows = ownProfile(TestApp.login("alice@example.com", "alice-pass1"));
        rows.getChildAt(0).findViewById(R.id.activity_member_profile_feed_facebook).performClick();
        // The tap starts the in-app browser with the stored profile link as its URL extra.
        // awaitStarted waits until an intent for that class appears.
        assertEquals("https://www.facebook.com/alice.chen",
                TestApp.awaitStarted(ForbesBrowser.class.getName()).getStringExtra(ForbesBrowser.INTENT_URL_STRING));
    }

    @Test
    public void editingMyProfileSavesItToTheApi() throws Exception {
        final EditProfileActivity edit = editProfile("eli@example.com", "eli-pass1", "Field Audio");
        ((EditText) edit.findViewById(R.id.activity_edit_profile_bio)).setText("Podcasts, radio and live sound.");
        ((EditText) edit.findViewById(R.id.activity_edit_profile_twitter)).setText("@eliaudio");
        ((EditText) edit.findViewById(R.id.activity_edit_profile_website)).setText("https://fieldaudio.example.com");
        Spinner category = (Spinner) edit.findViewById(R.id.activity_edit_profile_category);
        // The list repeats the spinner's entries, so indexOf gives the position to select.
        // "Technology" is index 5, after the "Select Category" prompt at 0.
        category.setSelection(Arrays.asList("Select Category", "Finance", "Manufacturing", "Media", "Social Entrepreneurs", "Technology").indexOf("Technology"));

        final AutoCompleteTextView location = (AutoCompleteTextView) edit.findViewById(R.id.activity_edit_profile_location);
        location.setText("Bost");
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return location.getAdapter().getCount() == 1;
            }
        });
        // With only one suggestion, position 0 picks it. The city and state stored later both come
        // from this choice.
        location.getOnItemClickListener().onItemClick(null, null, 0, 0);

        edit.findViewById(R.id.activity_edit_profile_dob).performClick();
        // Months count from 0 here, so month 4 is May. That is why the stored birth date starts
        // "1995-05-20".
        setDate(1995, 4, 20);

        edit.findViewById(R.id.activity_edit_profile_interests).performClick();
        Dialog interests = ShadowDialog.getLatestDialog();
        final AutoCompleteTextView third = (AutoCompleteTextView) interests.findViewById(R.id.dialog_interest_three);
        // The short text "edu" yields one suggestion, which becomes "education" in the saved
        // interests.
        third.append("edu");
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return third.getAdapter().getCount() == 1;
            }
        });
        // This listener gets a ListView built on the field's own adapter as its parent, so item 0
        // can be looked up through it. The location listener above got a null parent instead.
        ListView suggestions = new ListView(edit);
        suggestions.setAdapter(third.getAdapter());
        third.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        interests.findViewById(R.id.interest_dialog_save).performClick();
        // The summary field joins the interests with ", ". The first two come from the member's
        // existing profile, and the third from the pick above.
        assertEquals("music, climate, education", text(edit.getWindow().getDecorView(), R.id.activity_edit_profile_interests));

        // Two entries in one visit: the second is added while the first has no id yet.
        for (String title : new String[]{"Producer", "Host"}) {
            // Month 2 is March, so each entry's start date is stored as 2019-03-04.
            Dialog work = workDialog(edit, title, "Field Audio", "Makes the weekly show.", 2019, 2, 4);
            // Marking the job as current means no end date is stored, which the endDate check
            // below confirms.
            work.findViewById(R.id.work_current_job).performClick();
            work.findViewById(R.id.work_save_button).performClick();
        }

        shadowOf(edit).clickMenuItem(R.id.action_save_profile);
        // The editor finishing marks the end of the save, after which the stored user record is
        // read.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        JsonObject eli = user("u-eli");
        assertEquals("Podcasts, radio and live sound.", eli.get("bio").getAsString());
        assertEquals("@eliaudio", eli.get("twitter").getAsString());
        assertEquals("https://fieldaudio.example.com", eli.get("website").getAsString());
        assertEquals("Technology", eli.get("category").getAsString());
        assertEquals("Boston", eli.get("locationCity").getAsString());
        assertEquals("MA", eli.get("locationState").getAsString());
        // Only the date part of the stored timestamp is fixed by the test; the rest is not
        // checked.
        assertTrue(eli.get("dateOfBirth").getAsString().startsWith("1995-05-20T"));
        // Interests are stored as objects holding only a name, in slot order.
        assertEquals("[{\"name\":\"music\"},{\"name\":\"climate\"},{\"name\":\"education\"}]", eli.get("_interests").toString());
        // The work entries keep the order in which they were added, with the first saved title
        // first.
        JsonObject job = eli.getAsJsonArray("_workExperiences").get(0).getAsJsonObject();
        assertEquals("Producer", job.get("title").getAsString());
        assertTrue(job.get("startDate").getAsString().startsWith("2019-03-04T"));
        assertFalse(job.has("endDate"));
        assertEquals("Host", eli.getAsJsonArray("_workExperiences").get(1).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void aNewPhotoFromTheCameraIsUploadedAndSaved() throws Exception {
        final EditProfileActivity edit = editProfile("eli@example.com", "eli-pass1", "Field Audio");
        edit.findViewById(R.id.activity_edit_profile_change_picture).performClick();
        // The photo source dialog lists CAMERA as one of its entries.
        pick("CAMERA");
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture intent carries the file URI where the camera is to write the photo.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a 60 by 80 JPEG to that path plays the camera's part before the result is
        // delivered.
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // The result has no data intent, so the editor has to find the photo at the output URI it
        // passed.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // The picture field now holds the member's own id as the uploaded image's public id.
        assertEquals("u-eli", user("u-eli").get("picture").getAsString());
        // No CreatePostUri row is left in Realm after the upload.
        assertNull(ForbesApplication.getRealm().where(CreatePostUri.class).findFirst());
        HttpURLConnection served = (HttpURLConnection) new URL(ForbesApplication.cloudinary.url().generate("u-eli")).openConnection();
        // A 200 from the Cloudinary URL built for that public id shows the uploaded image is
        // served.
        assertEquals(200, served.getResponseCode());
        // After the save, the editor starts a new EditProfileActivity.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theProfileEditorAndWorkDialogRefuseBadInput() throws Exception {
        final EditProfileActivity edit = editProfile("alice@example.com", "alice-pass1", "Loomwise");
        EditText bio = (EditText) edit.findViewById(R.id.activity_edit_profile_bio);
        EditText email = (EditText) edit.findViewById(R.id.activity_edit_profile_email);
        EditText website = (EditText) edit.findViewById(R.id.activity_edit_profile_website);
        EditText linkedin = (EditText) edit.findViewById(R.id.activity_edit_profile_linkedin);
        // A new char[501] is all '\0'; replacing gives 501 'a' characters, one over the 500 limit
        // named in the error.
        bio.setText(new String(new char[501]).replace('\0', 'a'));
        email.setText("alice.example.com");
        // An empty website is allowed and gets no error.
        website.setText("");
        linkedin.setText("https://example.com/alice");

        shadowOf(edit).clickMenuItem(R.id.action_save_profile);
        // Running the main looper lets the validation errors and the toast appear before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Must be between 1 and 500 characters", bio.getError().toString());
        assertEquals("Email must be valid (name@example.com)", email.getError().toString());
        assertEquals(null, website.getError());
        assertEquals("Please use a linkedin.com profile link", linkedin.getError().toString());
        // the seeded Twitter handle lacks the "@"
        assertEquals("Must be a username which starts with @", ((EditText) edit.findViewById(R.id.activity_edit_profile_twitter)).getError().toString());
        assertEquals("Please update highlighted fields before saving.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The refused save leaves the stored bio as it was.
        assertEquals("Building tools for small textile makers.", user("u-alice").get("bio").getAsString());

        // The start date is 2018-06-01, since month 5 is June.
        Dialog work = workDialog(edit, "Advisor", "Maker Fund", "Advising textile startups.", 2018, 5, 1);
        work.findViewById(R.id.work_end_date).performClick();
        // An end date of 2017-06-01 falls before the start date, which is what the work dialog
        // rejects.
        setDate(2017, 5, 1);
        work.findViewById(R.id.work_save_button).performClick();
        // The date error is set on the switch text, and the dialog stays open instead of saving.
        assertEquals(edit.getString(R.string.work_experience_date_error), ((TextView) work.findViewById(R.id.work_switch_text)).getError().toString());
        assertTrue(work.isShowing());
    }

    /**
     * Logs in and moves the pager to page 1, the directory tab in these tests.
     */
    private static MainActivity directory(String email, String password) throws Exception {
        MainActivity main = TestApp.login(email, password);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        return main;
    }

    private static View filterDialog(Activity main) {
        main.findViewById(R.id.directory_filter_button).performClick();
        // The dialog fragment is only attached once the main looper has run the pending fragment
        // transaction, so the lookup by tag comes after this.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /** Opens the profile of a directory member by tapping their picture, and waits for its header and posts. */
    private static RecyclerView profile(MainActivity main, String name) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.frag_directory_list);
        awaitNames(list, "ALICE CHEN", "BEN OKAFOR", "DANA RUIZ", "ELI NOVAK", "NORTHWIND BANK");
        // With every row laid out, a name's index in names() is its child index. The picture, not
        // the row, is what opens the profile.
        list.getChildAt(names(list).indexOf(name)).findViewById(R.id.directory_member_picture).performClick();
        return profileRows(TestApp.open(MemberActivity.class));
    }

    private static RecyclerView ownProfile(MainActivity main) throws Exception {
        // Opens the "My Profile" entry through TestApp.openFromMore.
        return profileRows(TestApp.openFromMore(main, "My Profile", MemberActivity.class));
    }

    /**
     * Waits until the header has a full name and at least one more row is laid out. A member with
     * no posts would never meet this, so callers need a profile with posts.
     */
    private static RecyclerView profileRows(MemberActivity profile) throws Exception {
        final RecyclerView rows = (RecyclerView) profile.findViewById(R.id.fragment_member_profile_full);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                lay(rows);
                return rows.getChildCount() > 1 && !text(rows.getChildAt(0), R.id.activity_member_profile_feed_full_name).isEmpty();
            }
        });
        return rows;
    }

    private static EditProfileActivity editProfile(String email, String password, final String organization) throws Exception {
        // The RecyclerView's context is the MemberActivity that holds it, whose menu opens the
        // editor.
        MemberActivity profile = (MemberActivity) ownProfile(TestApp.login(email, password)).getContext();
        shadowOf(profile).clickMenuItem(R.id.action_edit_profile);
        final EditProfileActivity edit = TestApp.open(EditProfileActivity.class);
        final Spinner category = (Spinner) edit.findViewById(R.id.activity_edit_profile_category);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // The organisation field showing the expected value, and the category spinner
                // holding more than its prompt, show the profile has loaded into the editor. A
                // wrong organisation argument makes this wait never end.
                return organization.equals(text(edit.getWindow().getDecorView(), R.id.activity_edit_profile_org)) && category.getCount() > 1;
            }
        });
        return edit;
    }

    /** Picks an entry of the list dialog that is showing. */
    private static void pick(String label) {
        // Finds the entry by its label in the latest dialog's list and taps it through
        // TestApp.tap.
        TestApp.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), label);
    }

    /** Sets the date picker that is showing and confirms it. */
    /** Opens the editor's work dialog and fills its title, company, description and start date. */
    private static Dialog workDialog(EditProfileActivity edit, String title, String company, String description, int year, int month, int day) {
        edit.findViewById(R.id.activity_edit_profile_work).performClick();
        // Runs the pending fragment transaction so the work dialog fragment can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        // The input fields live in the fragment's dialog window, so the dialog is returned rather
        // than a view.
        Dialog work = ((DialogFragment) edit.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) work.findViewById(R.id.work_title_input)).setText(title);
        ((EditText) work.findViewById(R.id.work_company)).setText(company);
        ((EditText) work.findViewById(R.id.work_description)).setText(description);
        work.findViewById(R.id.work_start_date).performClick();
        setDate(year, month, day);
        return work;
    }

    /**
     * Months are 0-based, as in DatePicker: passing 4 gives May. Running the main looper after the
     * positive button lets the date listener's effects land before the caller continues.
     */
    private static void setDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitFollowList(final FollowListActivity activity, final String count, String... names) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_like_list_list);
        final List<String> expected = Arrays.asList(names);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll lays the list out again so that rows bound since the last check are
                // counted.
                lay(list);
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < list.getChildCount(); i++) {
                    shown.add(text(list.getChildAt(i), R.id.user_full_name));
                }
                // Both the names, in order, and the count label must match before the wait ends.
                return shown.equals(expected) && count.equals(text(activity.getWindow().getDecorView(), R.id.activity_like_count));
            }
        });
    }

    private static void awaitNames(final RecyclerView list, String... names) throws Exception {
        final List<String> expected = Arrays.asList(names);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // Exact list equality, so a missing, extra or reordered entry keeps the poll
                // waiting.
                return names(list).equals(expected);
            }
        });
    }

    private static void awaitText(final RecyclerView rows, final int id, final String value) throws Exception {
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // Reads the field from the header row at child 0.
                return value.equals(text(rows.getChildAt(0), id));
            }
        });
    }

    private static List<String> names(RecyclerView list) {
        // Only laid-out children are read, so the result depends on the fixed layout size set by
        // lay().
        lay(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i), R.id.directory_member_name));
        }
        return out;
    }

    private static JsonObject user(String id) {
        // A linear scan of the API's stored UserModel records by their id field.
        for (JsonObject u : TestApp.api.collection("UserModel")) {
            if (id.equals(u.get("id").getAsString())) return u;
        }
        // An unknown id fails the test here instead of returning null.
        throw new AssertionError("no user " + id);
    }

    private static void lay(View v) {
        // A fixed 1080 by 8000 pixel box, with 8000 tall leaving room for every row these tests
        // read.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 8000);
    }

    private static String text(View parent, int id) {
        // Assumes the view with that id exists under the parent and is a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theFollowListsShowEachMembersFollowStateAndAnAnswerMarksTheOneTapped() throws Exception {
        RecyclerView rows = ownProfile(TestApp.login("alice@example.com", "alice-pass1"));
        rows.getChildAt(0).findViewById(R.id.activity_member_profile_following_count_holder).performClick();
        FollowListActivity following = TestApp.open(FollowListActivity.class);
        awaitFollowList(following, "1", "Dana Ruiz");
        View dana = ((RecyclerView) following.findViewById(R.id.activity_like_list_list)).getChildAt(0).findViewById(R.id.user_follow_btn);
        assertEquals(View.VISIBLE, dana.getVisibility());
        // A member already being followed shows a visible button with the gold background.
        assertEquals(R.drawable.circle_like_btn_gold, shadowOf(dana.getBackground()).getCreatedFromResId());

        rows.getChildAt(0).findViewById(R.id.activity_member_profile_follower_count_holder).performClick();
        FollowListActivity followers = TestApp.open(FollowListActivity.class);
        awaitFollowList(followers, "2", "Ben Okafor", "Eli Novak");
        RecyclerView list = (RecyclerView) followers.findViewById(R.id.activity_like_list_list);
        // The adapter's item list is kept so the follow flags can be checked after the answer
        // arrives.
        List<User> users = ((UserAdapter) list.getAdapter()).getItems();
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(0));
        View follow = row.itemView.findViewById(R.id.user_follow_btn);
        follow.performClick();
        // The answer for the first member has to update that member's item, not whichever item the
        // view now shows.
        list.getAdapter().bindViewHolder(row, 1); // the row is recycled for Eli before the answer comes
        // The button is enabled again once the answer has been handled, so both conditions
        // together mark the end of the request.
        TestApp.await(() -> TestApp.follows("u-alice", "u-ben") > 0 && follow.isEnabled());
        assertTrue(users.get(0).getIsFollowing());
        assertFalse(users.get(1).getIsFollowing());
        // The view now shows the second member, who is not followed, so it keeps the plain
        // background.
        assertEquals(R.drawable.circle_like_btn, shadowOf(follow.getBackground()).getCreatedFromResId());
    }

    @Test
    public void anInterestTypedIntoTheClearedFirstSlotIsSavedBeforeTheSecondAndNothingTwice() throws Exception {
        EditProfileActivity edit = editProfile("eli@example.com", "eli-pass1", "Field Audio");
        edit.findViewById(R.id.activity_edit_profile_interests).performClick();
        Dialog interests = ShadowDialog.getLatestDialog();
        // The cross clears the first slot before new text is typed into it.
        interests.findViewById(R.id.dialog_interest_cross_one).performClick();
        ((EditText) interests.findViewById(R.id.dialog_interest_one)).setText("podcasts");
        interests.findViewById(R.id.interest_dialog_save).performClick();
        // The typed interest comes first, ahead of the existing second one, and no interest
        // appears twice.
        assertEquals("podcasts, climate", text(edit.getWindow().getDecorView(), R.id.activity_edit_profile_interests));
    }

    @Test
    public void aFollowListClosedBeforeItsAnswerLeavesNoDialogBehind() throws Exception {
        RecyclerView rows = ownProfile(TestApp.login("alice@example.com", "alice-pass1"));
        rows.getChildAt(0).findViewById(R.id.activity_member_profile_follower_count_holder).performClick();
        Dialog loading;
        // The API stand-in serves under its own lock: holding it keeps the answer back until the
        // screen is closed, and the answer is then a failure.
        synchronized (TestApp.api) {
            // The activity is built from the intent that the tap started, so the test controls
            // when it is destroyed.
            ActivityController<FollowListActivity> list = Robolectric.buildActivity(FollowListActivity.class,
                    TestApp.awaitStarted(FollowListActivity.class.getName())).setup();
            // The latest dialog at this point is the one shown while the list waits for its
            // answer.
            loading = ShadowDialog.getLatestDialog();
            // The screen is destroyed and the API stopped while the answer is still held back.
            list.destroy();
            TestApp.api.stop();
        }
        // Destroying the screen has dismissed its dialog.
        assertFalse(loading.isShowing());
        // Fifty rounds of 20 ms, about one second, give the failed answer time to reach the main
        // looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The latest dialog is still the old one, so the late failure showed no new dialog.
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aMemberWithoutBirthDateOrJobsTapsAboutAddsAJobAndKeepsNoBirthDate() throws Exception {
        // Clears the work experiences from the record user() finds, before the editor loads the
        // profile.
        user("u-eli").remove("_workExperiences");
        final EditProfileActivity edit = editProfile("eli@example.com", "eli-pass1", "Field Audio");
        // The About field is tapped before the work dialog is opened.
        edit.findViewById(R.id.activity_edit_profile_about).performClick();
        Dialog work = workDialog(edit, "Producer", "Field Audio", "Makes the weekly show.", 2019, 2, 4);
        work.findViewById(R.id.work_current_job).performClick();
        work.findViewById(R.id.work_save_button).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_save_profile);
        TestApp.await(() -> edit.isFinishing());
        assertEquals("Producer", user("u-eli").getAsJsonArray("_workExperiences").get(0).getAsJsonObject().get("title").getAsString());
        // No birth date was set, so none is stored by the save.
        assertFalse(user("u-eli").has("dateOfBirth"));
    }

    @Test
    public void aCameraPhotoThatCannotBeUploadedIsReportedAndTheEditorStaysOpen() throws Exception {
        final EditProfileActivity edit = editProfile("eli@example.com", "eli-pass1", "Field Audio");
        edit.findViewById(R.id.activity_edit_profile_change_picture).performClick();
        pick("CAMERA");
        // The camera gives no picture.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The failure shows as an alert dialog with this message, rather than the editor
        // finishing.
        TestApp.await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && "Could not save changes."
                .equals(String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertFalse(edit.isFinishing());
        // The stored picture keeps its earlier public id.
        assertEquals("under30/people/eli", user("u-eli").get("picture").getAsString());
    }

    @Test
    public void aNameTypedUnderAnIndustryListsOnlyThatIndustrysMatches() throws Exception {
        MainActivity main = directory("alice@example.com", "alice-pass1");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.frag_directory_list);
        awaitNames(list, "ALICE CHEN", "BEN OKAFOR", "DANA RUIZ", "ELI NOVAK", "NORTHWIND BANK");
        View filter = filterDialog(main);
        filter.findViewById(R.id.directory_filter_industry_title).performClick();
        pick("Media");
        filter.findViewById(R.id.directory_apply_filter_button).performClick();
        ((EditText) main.findViewById(R.id.directory_search_field)).setText("n");
        awaitNames(list, "DANA RUIZ", "ELI NOVAK");
    }

    @Test
    public void theDirectoryStillFiltersAfterItsTabIsLeftAndReopenedTwice() throws Exception {
        MainActivity main = directory("alice@example.com", "alice-pass1");
        // Without the page animation, which does not end here: the pages away from the tab lose their views.
        for (int tab : new int[]{3, 1, 3, 1}) {
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab, false);
            // Running the main looper after each switch lets fragment views be torn down and
            // rebuilt before the next switch.
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = (RecyclerView) main.findViewById(R.id.frag_directory_list);
        awaitNames(list, "ALICE CHEN", "BEN OKAFOR", "DANA RUIZ", "ELI NOVAK", "NORTHWIND BANK");
        View filter = filterDialog(main);
        filter.findViewById(R.id.directory_filter_industry_title).performClick();
        pick("Media");
        filter.findViewById(R.id.directory_apply_filter_button).performClick();
        awaitNames(list, "DANA RUIZ", "ELI NOVAK");
    }
}
