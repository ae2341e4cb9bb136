/*
 * These Robolectric tests walk the screens reached from the More tab: swipe-card matching, the
 * summit menu, member services and the in-app browser's menu and picture saving. Each flow logs in
 * and, in more(), waits until feature flags are in Realm and the summit links preferences are
 * filled before tapping a row. Started activities are picked up with TestApp.awaitStarted or
 * TestApp.open. Swipes and page loads finish asynchronously, so the card helpers (cards, swipe,
 * name) wait on the adapter count. savePicture fakes a long-press on an image served by the test
 * server, then checks the toast and the file in external storage.
 */
package com.tellatro.under30.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.activity.AtlasMessagesScreen;
import com.tellatro.under30.activity.ContentTrackActivity;
import com.tellatro.under30.activity.CreatePostActivity;
import com.tellatro.under30.activity.EventFeedActivity;
import com.tellatro.under30.activity.ForbesBrowser;
import com.tellatro.under30.activity.MainActivity;
import com.tellatro.under30.activity.MatchesActivity;
import com.tellatro.under30.activity.MemberActivity;
import com.tellatro.under30.activity.MemberServicesActivity;
import com.tellatro.under30.activity.SummitSponsorsActivity;
import com.tellatro.under30.activity.TinderActivity;
import com.tellatro.under30.activity.UnderThirtySummitActivity;
import com.tellatro.under30.model.AuthToken;
import com.tellatro.under30.model.FeatureFlags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Quick connect, the summit hub, member services and the in-app browser, reached from the More tab.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickConnectSummitBrowserTest {

    @Rule
    public final TestRule servers = TestApp.servers();

    @Test
    public void aYesToAMemberWhoSaidYesShowsTheMatchWhichOpensAChatAndJoinsMyMatches() throws Exception {
        // more() logs in and opens Quick Connect; TestApp.open then returns the TinderActivity it
        // started.
        more(TestApp.login("alice@example.com", "alice-pass1"), "Quick Connect");
        TinderActivity tinder = TestApp.open(TinderActivity.class);
        DialogFragment match = matchWithEli(tinder);
        assertEquals("Eli Novak", ((TextView) match.getDialog().findViewById(R.id.tinder_match_user_name)).getText().toString());
        // The match dialog's button must start a new conversation addressed to the matched
        // member's id.
        match.getDialog().findViewById(R.id.tinder_match_get_in_touch).performClick();
        Intent chat = TestApp.awaitStarted(AtlasMessagesScreen.class.getName());
        assertTrue(chat.getBooleanExtra("conversation.new", false));
        assertEquals("u-eli", chat.getStringExtra("user.id"));

        // Opens the matches screen from the card screen's menu. Its list is loaded asynchronously
        // and may not have an adapter yet, hence the null checks in the wait.
        shadowOf(tinder).clickMenuItem(R.id.action_matches);
        final MatchesActivity mine = TestApp.open(MatchesActivity.class);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) mine.findViewById(R.id.frag_directory_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
            }
        });
        // Two matches are expected: the one made above and one that was already there, shown in
        // that order.
        RecyclerView matches = (RecyclerView) mine.findViewById(R.id.frag_directory_list);
        assertEquals("DANA RUIZ", name(matches, 0));
        assertEquals("ELI NOVAK", name(matches, 1));
    }

    @Test
    public void theMatchsPictureOpensTheMembersProfile() throws Exception {
        more(TestApp.login("alice@example.com", "alice-pass1"), "Quick Connect");
        TinderActivity tinder = TestApp.open(TinderActivity.class);
        DialogFragment match = matchWithEli(tinder);
        // A click on the picture must open the member's profile and also remove the dialog, which
        // the assertNull checks by tag.
        match.getDialog().findViewById(R.id.tinder_match_user_image).performClick();
        assertEquals("u-eli", TestApp.awaitStarted(MemberActivity.class.getName()).getStringExtra(MemberFragment.INTENT_USER_ID));
        assertNull(tinder.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void onceTheFirstTenCandidatesAreSwipedTheFollowingOnesCome() throws Exception {
        // Nine more members (copies of Eli) make twelve candidates, two more than the first page.
        for (int i = 1; i <= 9; i++) {
            // Copies the record at index 4 with deepCopy, so setting a new id, email and name does
            // not change the original record.
            JsonObject member = TestApp.api.collection("UserModel").get(4).deepCopy();
            member.addProperty("id", "u-member" + i);
            member.addProperty("email", "member" + i + "@example.com");
            member.addProperty("fullName", "Member " + i);
            TestApp.api.collection("UserModel").add(member);
        }
        more(TestApp.login("alice@example.com", "alice-pass1"), "Quick Connect");
        final SwipeFlingAdapterView cards = cards(TestApp.open(TinderActivity.class));
        // Only the first page of 10 candidates is in the adapter at first. They are the three
        // seeded candidates followed by Member 1 to 7.
        assertEquals(10, cards.getAdapter().getCount());
        // Nine left swipes take the count from 10 to 1, leaving Member 7 as the only card.
        for (int i = 0; i < 9; i++) {
            swipe(cards, false);
        }
        assertEquals("Member 7", name(cards));
        // Swiped directly rather than through swipe(). That helper would wait for a count of 0,
        // and the next page can raise the count to 2 before the check runs.
        cards.getTopCardListener().selectLeft();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // The next page brings the remaining two copies, with Member 8 on top.
                return cards.getAdapter().getCount() == 2 && cards.getChildCount() > 0 && "Member 8".equals(name(cards));
            }
        });
        swipe(cards, false);
        assertEquals("Member 9", name(cards));
        // The last page, once swiped through, does not come again.
        swipe(cards, false);
    }

    @Test
    public void theSummitHubOpensTheAgendaContentTracksSponsorsAndLinks() throws Exception {
        more(TestApp.login("alice@example.com", "alice-pass1"), "Under 30 Summit");
        // TestApp.open returns the summit hub started by more(); more_list holds its rows.
        ListView rows = (ListView) TestApp.open(UnderThirtySummitActivity.class).findViewById(R.id.more_list);
        // The first three rows are checked by text; rows 4 and 5 include the WiFi link tapped
        // below.
        assertEquals(Arrays.asList("Agenda", "Content Tracks", "Sponsors"), Arrays.asList(row(rows, 0), row(rows, 1), row(rows, 2)));
        assertEquals(5, rows.getCount());

        TestApp.tap(rows, "Agenda");
        // Agenda opens the event feed with the under30 flag set.
        assertTrue(TestApp.awaitStarted(EventFeedActivity.class.getName()).getBooleanExtra("under30", false));

        TestApp.tap(rows, "Content Tracks");
        // The content track screen lists tracks; tapping one opens the feed with that track's type
        // and name.
        TestApp.tap(TestApp.open(ContentTrackActivity.class), "Founders Track");
        Intent track = TestApp.awaitStarted(EventFeedActivity.class.getName());
        assertEquals("founders", track.getStringExtra("event_type"));
        assertEquals("Founders Track", track.getStringExtra("event_name"));

        TestApp.tap(rows, "Sponsors");
        // The sponsors list loads asynchronously; one sponsor is expected.
        final RecyclerView sponsors = (RecyclerView) TestApp.open(SummitSponsorsActivity.class).findViewById(R.id.frag_directory_list);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return sponsors.getAdapter() != null && sponsors.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals("NORTHWIND BANK", name(sponsors, 0));

        // A link row opens the in-app browser with the link's address in INTENT_URL_STRING.
        TestApp.tap(rows, "WiFi");
        assertEquals("https://example.com/summit/wifi",
                TestApp.awaitStarted(ForbesBrowser.class.getName()).getStringExtra(ForbesBrowser.INTENT_URL_STRING));
    }

    @Test
    public void aListMemberOutsideTheUsWithoutTheVipSubscriptionGetsNeitherMemberServicesNorContentTracks() throws Exception {
        // For this account Content Tracks is missing, so Sponsors moves up to row 1 and the hub
        // has 4 rows instead of 5.
        MainActivity main = TestApp.login("dana@example.com", "dana-pass1");
        more(main, "Under 30 Summit");
        ListView rows = (ListView) TestApp.open(UnderThirtySummitActivity.class).findViewById(R.id.more_list);
        assertEquals("Sponsors", row(rows, 1));
        assertEquals(4, rows.getCount());
        // The first row of the main More list is the summit entry.
        assertEquals("Under 30 Summit", row((ListView) main.findViewById(R.id.more_list), 0));
    }

    @Test
    public void memberServicesOpenTheirPagesSignedInAsTheMember() throws Exception {
        more(TestApp.login("alice@example.com", "alice-pass1"), "Member Services");
        // The last analytics hit sent must carry this event category under the "&ec" key.
        List<Map<String, String>> hits = ForbesApplication.getDefaultTracker().sentHits;
        assertEquals("Member Services Selected", hits.get(hits.size() - 1).get("&ec"));
        ListView rows = (ListView) TestApp.open(MemberServicesActivity.class).findViewById(R.id.more_list);
        TestApp.tap(rows, "Facebook");
        // Facebook is opened outside the app with an ACTION_VIEW intent.
        TestApp.awaitStarted(Intent.ACTION_VIEW);

        String faq = "http://localhost:8181/pages/member-services/faq";
        TestApp.tap(rows, "Member FAQ");
        WebView web = (WebView) TestApp.open(ForbesBrowser.class).findViewById(R.id.activity_browser_webview);
        // The FAQ row loads its page from the test server on port 8181.
        assertEquals(faq, shadowOf(web).getLastLoadedUrl());
        // Calling onPageFinished by hand triggers the injection. The page gets a javascript: URL
        // that defines currentUser and accessToken, with the token stored in Realm at login.
        shadowOf(web).getWebViewClient().onPageFinished(web, faq);
        String token = ForbesApplication.getRealm().where(AuthToken.class).findFirst().getId();
        assertEquals("javascript:var currentUser = {\"email\":\"alice@example.com\",\"fullName\":\"Alice Chen\",\"id\":\"u-alice\"};"
                + "var accessToken = \"" + token + "\";", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theBrowserSharesAPageAsAPostCopiesOpensAndSharesItsLinkAndSavesItsPicture() throws Exception {
        // memberServicePage logs in and opens the Marketplace page in the in-app browser.
        ForbesBrowser browser = memberServicePage("Marketplace");
        String page = "http://localhost:8181/pages/member-services/marketplace";

        shadowOf(browser).clickMenuItem(R.id.activity_browser_share_post);
        // Share as post opens the post composer with the page address already typed in.
        assertEquals(page, ((TextView) TestApp.open(CreatePostActivity.class).findViewById(R.id.activity_create_post_compose)).getText().toString());

        shadowOf(browser).clickMenuItem(R.id.activity_browser_copy_link);
        // Copy link puts the address in the first item of the primary clip.
        assertEquals(page, ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        shadowOf(browser).clickMenuItem(R.id.activity_browser_open_browser);
        assertEquals(page, TestApp.awaitStarted(Intent.ACTION_VIEW).getDataString());

        shadowOf(browser).clickMenuItem(R.id.activity_browser_share_to);
        // Share to sends a chooser; the ACTION_SEND intent inside it carries the page address as
        // EXTRA_TEXT.
        Intent share = TestApp.awaitStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));

        File saved = savePicture(browser);
        // guessContentTypeFromStream looks at the file's leading bytes, so this proves PNG data
        // was written, not only a file with a .png name.
        assertEquals("image/png", URLConnection.guessContentTypeFromStream(new BufferedInputStream(new FileInputStream(saved))));
    }

    @Test
    public void aPictureIsSavedWhenItsFolderIsAlreadyThere() throws Exception {
        // mkdirs returning true proves the folder did not exist before, so this test covers saving
        // into a folder that already exists.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Forbes30Under30").mkdirs());
        assertTrue(savePicture(memberServicePage("Book Travel")).length() > 0);
    }

    private static ForbesBrowser memberServicePage(String label) throws Exception {
        // Logs in again on every call, so each test starts from a fresh session.
        more(TestApp.login("alice@example.com", "alice-pass1"), "Member Services");
        TestApp.tap(TestApp.open(MemberServicesActivity.class), label);
        return TestApp.open(ForbesBrowser.class);
    }

    /** Long-presses the page's picture and picks "Save Image"; gives the saved file. */
    private static File savePicture(ForbesBrowser browser) throws Exception {
        // stage.png is a picture the test server has; a successful save shows the "Image
        // downloaded" toast.
        return savePicture(browser, "stage.png", "Image downloaded");
    }

    /** Long-presses a picture of the pages with the given name, picks "Save Image" and waits for the toast. */
    private static File savePicture(ForbesBrowser browser, String name, final String toast) throws Exception {
        WebView web = (WebView) browser.findViewById(R.id.activity_browser_webview);
        // An IMAGE_TYPE hit result makes the long-press context menu offer image actions for this
        // address.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "http://localhost:8181/pages/images/" + name));
        web.showContextMenu();
        TestApp.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Save Image");
        // The download runs asynchronously, and the toast text is what tells success from failure.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The path is returned whether or not the file exists, so the failure test can assert that
        // nothing was written.
        return new File(Environment.getExternalStorageDirectory(), "Forbes30Under30/" + name);
    }

    /** Says no to Ben and Northwind and yes to Eli, who said yes before; gives the match dialog. */
    private static DialogFragment matchWithEli(final TinderActivity tinder) throws Exception {
        // The candidate order is fixed by the seeded data: two left swipes, then a right swipe on
        // the third card, who already said yes.
        SwipeFlingAdapterView cards = cards(tinder);
        assertEquals("Ben Okafor", name(cards));
        swipe(cards, false);
        assertEquals("Northwind Bank", name(cards));
        swipe(cards, false);
        assertEquals("Eli Novak", name(cards));
        swipe(cards, true);
        // The match dialog is shown asynchronously under the tag "dialog".
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return tinder.getFragmentManager().findFragmentByTag("dialog") != null;
            }
        });
        return (DialogFragment) tinder.getFragmentManager().findFragmentByTag("dialog");
    }

    /** Opens the More tab of the main screen, once the app data has come, and taps the row with the given text. */
    private static void more(final MainActivity main, String label) throws Exception {
        // Waits until both the feature flags in Realm and the SUMMIT_LINKS preferences are stored,
        // so the row is tapped only after both exist.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return ForbesApplication.getRealm().where(FeatureFlags.class).findFirst() != null
                        && !main.getSharedPreferences("SUMMIT_LINKS", Context.MODE_PRIVATE).getAll().isEmpty();
            }
        });
        TestApp.more(main, label);
    }

    private static String row(ListView list, int position) {
        // The row text is the list item's toString.
        return list.getItemAtPosition(position).toString();
    }

    /** The name on a row of a member list. */
    private static String name(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Builds and binds a new view holder instead of reading a laid-out child, so any position
        // can be read even when it is off screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.directory_member_name)).getText().toString();
    }

    /** The card stack, once the first candidates have come. */
    private static SwipeFlingAdapterView cards(TinderActivity tinder) throws Exception {
        // Waits for at least one card view, meaning the first candidates have come.
        final SwipeFlingAdapterView cards = (SwipeFlingAdapterView) tinder.findViewById(R.id.activity_tinder_cards);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return cards.getChildCount() > 0;
            }
        });
        return cards;
    }

    private static String name(SwipeFlingAdapterView cards) {
        // The selected view is the top card.
        return ((TextView) cards.getSelectedView().findViewById(R.id.activity_tinder_item_full_name)).getText().toString();
    }

    private static void swipe(final SwipeFlingAdapterView cards, boolean yes) throws Exception {
        // A swipe removes the top card from the adapter, so the expected count is one less: with 3
        // cards it waits for 2.
        final int left = cards.getAdapter().getCount() - 1;
        if (yes) {
            cards.getTopCardListener().selectRight();
        } else {
            cards.getTopCardListener().selectLeft();
        }
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return cards.getAdapter().getCount() == left;
            }
        });
    }

    @Test
    public void aPictureTheServerDoesNotHaveIsToldAsNotDownloadedAndLeavesNoFile() throws Exception {
        // The server has no gone.png, so the toast reports failure and no file is left behind.
        assertFalse(savePicture(memberServicePage("Book Travel"), "gone.png", "Image not downloaded").exists());
    }

    @Test
    public void theSponsorsScreenTurnedKeepsOneSponsorsList() throws Exception {
        more(TestApp.login("alice@example.com", "alice-pass1"), "Under 30 Summit");
        TestApp.tap(TestApp.open(UnderThirtySummitActivity.class), "Sponsors");
        // Builds a fresh controller from the started intent; setup runs it through create, start
        // and resume.
        ActivityController<SummitSponsorsActivity> screen = Robolectric.buildActivity(SummitSponsorsActivity.class,
                TestApp.awaitStarted(SummitSponsorsActivity.class.getName())).setup();
        // recreate goes through a configuration change. Exactly one sponsors DirectoryFragment
        // must remain, with no second list added.
        screen.recreate();
        List<android.support.v4.app.Fragment> lists = screen.get().getSupportFragmentManager().getFragments();
        assertEquals(1, lists.size());
        assertTrue(((DirectoryFragment) lists.get(0)).isSponsors());
    }

    @Test
    public void aClosedQuickConnectScreenLeavesTheAppBus() throws Exception {
        more(TestApp.login("alice@example.com", "alice-pass1"), "Quick Connect");
        ActivityController<TinderActivity> tinder = Robolectric.buildActivity(TinderActivity.class,
                TestApp.awaitStarted(TinderActivity.class.getName())).setup();
        tinder.destroy();
        // After destroy, the bus must throw when asked to unregister the activity, which shows
        // destroy already removed it.
        assertThrows(IllegalArgumentException.class, () -> ForbesApplication.getBus().unregister(tinder.get()));
    }

    @Test
    public void aMatchesPageThatFailsEndsItsLoading() throws Exception {
        more(TestApp.login("alice@example.com", "alice-pass1"), "Quick Connect");
        shadowOf(TestApp.open(TinderActivity.class)).clickMenuItem(R.id.action_matches);
        // Only create runs here, so the list has not yet asked for a page.
        ActivityController<MatchesActivity> matches = Robolectric.buildActivity(MatchesActivity.class, TestApp.awaitStarted(MatchesActivity.class.getName())).create();
        // The screen's own request has its answer; the network goes before its list asks for a page.
        Thread.sleep(3000);
        // After the pause, stopping the API server makes the page request from the remaining
        // lifecycle steps fail.
        TestApp.api.stop();
        final MatchesActivity mine = matches.start().postCreate(null).resume().visible().get();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // Passes once the matches fragment has a view and isLoading is false, meaning the
                // failed request ended the loading state.
                DirectoryFragment list = (DirectoryFragment) mine.getSupportFragmentManager().findFragmentByTag("matches");
                return list != null && list.getView() != null && !list.isLoading();
            }
        });
        // Starts a new API server on port 8181 and assigns it to TestApp.api, so code that uses
        // TestApp.api afterwards reaches a running server.
        TestApp.api = standin.ApiServer.start(8181);
    }
}
