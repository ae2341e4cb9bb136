package com.tellatro.under30.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Quick connect, the summit hub, member services and the in-app browser, reached from the More tab.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickConnectSummitBrowserTest {

    @Before
    public void startServices() throws Exception {
        TestApp.start();
    }

    @After
    public void stopServices() {
        TestApp.stop();
    }

    @Test
    public void aYesToAMemberWhoSaidYesShowsTheMatchWhichOpensAChatAndJoinsMyMatches() throws Exception {
        TinderActivity tinder = open(TinderActivity.class, more(TestApp.login("alice@example.com", "alice-pass1"), "Quick Connect"));
        DialogFragment match = matchWithEli(tinder);
        assertEquals("Eli Novak", ((TextView) match.getDialog().findViewById(R.id.tinder_match_user_name)).getText().toString());
        drain(tinder);
        match.getDialog().findViewById(R.id.tinder_match_get_in_touch).performClick();
        Intent chat = started(tinder);
        assertEquals(AtlasMessagesScreen.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("conversation.new", false));
        assertEquals("u-eli", chat.getStringExtra("user.id"));

        final MatchesActivity mine = open(MatchesActivity.class, menu(tinder, R.id.action_matches));
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) mine.findViewById(R.id.frag_directory_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
            }
        });
        RecyclerView matches = (RecyclerView) mine.findViewById(R.id.frag_directory_list);
        assertEquals("DANA RUIZ", name(matches, 0));
        assertEquals("ELI NOVAK", name(matches, 1));
    }

    @Test
    public void theMatchsPictureOpensTheMembersProfile() throws Exception {
        TinderActivity tinder = open(TinderActivity.class, more(TestApp.login("alice@example.com", "alice-pass1"), "Quick Connect"));
        DialogFragment match = matchWithEli(tinder);
        drain(tinder);
        match.getDialog().findViewById(R.id.tinder_match_user_image).performClick();
        Intent profile = started(tinder);
        assertEquals(MemberActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u-eli", profile.getStringExtra(MemberFragment.INTENT_USER_ID));
    }

    @Test
    public void onceTheFirstTenCandidatesAreSwipedTheFollowingOnesCome() throws Exception {
        // Nine more members (copies of Eli) make twelve candidates, two more than the first page.
        for (int i = 1; i <= 9; i++) {
            JsonObject member = TestApp.api.collection("UserModel").get(4).deepCopy();
            member.addProperty("id", "u-member" + i);
            member.addProperty("email", "member" + i + "@example.com");
            member.addProperty("fullName", "Member " + i);
            TestApp.api.collection("UserModel").add(member);
        }
        TinderActivity tinder = open(TinderActivity.class, more(TestApp.login("alice@example.com", "alice-pass1"), "Quick Connect"));
        final SwipeFlingAdapterView cards = (SwipeFlingAdapterView) tinder.findViewById(R.id.activity_tinder_cards);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return cards.getChildCount() > 0;
            }
        });
        assertEquals(10, cards.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            swipe(cards, false);
        }
        assertEquals("Member 7", name(cards));
        cards.getTopCardListener().selectLeft();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return cards.getAdapter().getCount() == 2 && cards.getChildCount() > 0 && "Member 8".equals(name(cards));
            }
        });
        swipe(cards, false);
        assertEquals("Member 9", name(cards));
    }

    @Test
    public void theSummitHubOpensTheAgendaContentTracksSponsorsAndLinks() throws Exception {
        UnderThirtySummitActivity summit = open(UnderThirtySummitActivity.class,
                more(TestApp.login("alice@example.com", "alice-pass1"), "Under 30 Summit"));
        ListView rows = (ListView) summit.findViewById(R.id.more_list);
        assertEquals(Arrays.asList("Agenda", "Content Tracks", "Sponsors"), Arrays.asList(row(rows, 0), row(rows, 1), row(rows, 2)));
        assertEquals(5, rows.getCount());

        Intent agenda = click(summit, rows, "Agenda");
        assertEquals(EventFeedActivity.class.getName(), agenda.getComponent().getClassName());
        assertTrue(agenda.getBooleanExtra("under30", false));

        ContentTrackActivity tracks = open(ContentTrackActivity.class, click(summit, rows, "Content Tracks"));
        Intent track = click(tracks, (ListView) tracks.findViewById(R.id.more_list), "Founders Track");
        assertEquals(EventFeedActivity.class.getName(), track.getComponent().getClassName());
        assertEquals("founders", track.getStringExtra("event_type"));
        assertEquals("Founders Track", track.getStringExtra("event_name"));

        final RecyclerView sponsors = (RecyclerView) open(SummitSponsorsActivity.class, click(summit, rows, "Sponsors"))
                .findViewById(R.id.frag_directory_list);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return sponsors.getAdapter() != null && sponsors.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals("NORTHWIND BANK", name(sponsors, 0));

        Intent link = click(summit, rows, "WiFi");
        assertEquals(ForbesBrowser.class.getName(), link.getComponent().getClassName());
        assertEquals("http://localhost:8181/pages/summit/wifi", link.getStringExtra(ForbesBrowser.INTENT_URL_STRING));
    }

    @Test
    public void aListMemberOutsideTheUsWithoutTheVipSubscriptionGetsNeitherMemberServicesNorContentTracks() throws Exception {
        MainActivity main = TestApp.login("dana@example.com", "dana-pass1");
        UnderThirtySummitActivity summit = open(UnderThirtySummitActivity.class, more(main, "Under 30 Summit"));
        ListView rows = (ListView) summit.findViewById(R.id.more_list);
        assertEquals("Sponsors", row(rows, 1));
        assertEquals(4, rows.getCount());
        ListView more = (ListView) main.findViewById(R.id.more_list);
        assertEquals("Under 30 Summit", row(more, 0));
    }

    @Test
    public void memberServicesOpenTheirPagesSignedInAsTheMember() throws Exception {
        MemberServicesActivity services = open(MemberServicesActivity.class,
                more(TestApp.login("alice@example.com", "alice-pass1"), "Member Services"));
        ListView rows = (ListView) services.findViewById(R.id.more_list);
        assertEquals(Intent.ACTION_VIEW, click(services, rows, "Facebook").getAction());

        String faq = "http://localhost:8181/pages/member-services/faq";
        Intent page = click(services, rows, "Member FAQ");
        assertEquals(faq, page.getStringExtra(ForbesBrowser.INTENT_URL_STRING));
        WebView web = (WebView) open(ForbesBrowser.class, page).findViewById(R.id.activity_browser_webview);
        assertEquals(faq, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, faq);
        String token = ForbesApplication.getRealm().where(AuthToken.class).findFirst().getId();
        assertEquals("javascript:var currentUser = {\"email\":\"alice@example.com\",\"fullName\":\"Alice Chen\",\"id\":\"u-alice\"};"
                + "var accessToken = \"" + token + "\";", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theBrowserSharesAPageAsAPostCopiesOpensAndSharesItsLinkAndSavesItsPicture() throws Exception {
        MemberServicesActivity services = open(MemberServicesActivity.class,
                more(TestApp.login("alice@example.com", "alice-pass1"), "Member Services"));
        final ForbesBrowser browser = open(ForbesBrowser.class, click(services, (ListView) services.findViewById(R.id.more_list), "Marketplace"));
        String page = "http://localhost:8181/pages/member-services/marketplace";

        Intent post = menu(browser, R.id.activity_browser_share_post);
        assertEquals(page, post.getStringExtra("share_link_post_url"));
        assertEquals(page, ((TextView) open(CreatePostActivity.class, post).findViewById(R.id.activity_create_post_compose)).getText().toString());

        shadowOf(browser).clickMenuItem(R.id.activity_browser_copy_link);
        assertEquals(page, ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        Intent external = menu(browser, R.id.activity_browser_open_browser);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(page, external.getDataString());

        Intent share = menu(browser, R.id.activity_browser_share_to).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));

        File saved = savePicture(browser);
        assertEquals("image/png", URLConnection.guessContentTypeFromStream(new BufferedInputStream(new FileInputStream(saved))));
    }

    @Test
    public void aPictureIsSavedWhenItsFolderIsAlreadyThere() throws Exception {
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Forbes30Under30").mkdirs());
        MemberServicesActivity services = open(MemberServicesActivity.class,
                more(TestApp.login("alice@example.com", "alice-pass1"), "Member Services"));
        ForbesBrowser browser = open(ForbesBrowser.class, click(services, (ListView) services.findViewById(R.id.more_list), "Book Travel"));
        assertTrue(savePicture(browser).length() > 0);
    }

    /** Long-presses the page's picture and picks "Save Image"; gives the saved file. */
    private static File savePicture(ForbesBrowser browser) throws Exception {
        WebView web = (WebView) browser.findViewById(R.id.activity_browser_webview);
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "http://localhost:8181/pages/images/stage.png"));
        web.showContextMenu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Save Image".equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        final File saved = new File(Environment.getExternalStorageDirectory(), "Forbes30Under30/stage.png");
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Image downloaded".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        return saved;
    }

    /** Says no to Ben and Northwind and yes to Eli, who said yes before; gives the match dialog. */
    private static DialogFragment matchWithEli(final TinderActivity tinder) throws Exception {
        final SwipeFlingAdapterView cards = (SwipeFlingAdapterView) tinder.findViewById(R.id.activity_tinder_cards);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return cards.getChildCount() > 0;
            }
        });
        assertEquals("Ben Okafor", name(cards));
        swipe(cards, false);
        assertEquals("Northwind Bank", name(cards));
        swipe(cards, false);
        assertEquals("Eli Novak", name(cards));
        swipe(cards, true);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return tinder.getFragmentManager().findFragmentByTag("dialog") != null;
            }
        });
        return (DialogFragment) tinder.getFragmentManager().findFragmentByTag("dialog");
    }

    /** Opens the More tab of the main screen, once the app data has come, and taps the row with the given text. */
    static Intent more(final MainActivity main, String label) throws Exception {
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return ForbesApplication.getRealm().where(FeatureFlags.class).findFirst() != null
                        && !main.getSharedPreferences("SUMMIT_LINKS", Context.MODE_PRIVATE).getAll().isEmpty();
            }
        });
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        return click(main, (ListView) main.findViewById(R.id.more_list), label);
    }

    /** Taps the row with the given text and gives what it started. */
    static Intent click(Activity activity, ListView list, String label) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(row(list, i))) {
                drain(activity);
                shadowOf(list).performItemClick(i);
                return started(activity);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Picks an item of the activity's options menu and gives what it started. */
    static Intent menu(Activity activity, int item) throws Exception {
        drain(activity);
        shadowOf(activity).clickMenuItem(item);
        return started(activity);
    }

    /** Forgets what the app started before (the sponsor screen of the feed, ...). */
    static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String row(ListView list, int position) {
        return list.getItemAtPosition(position).toString();
    }

    /** What the activity started, once it has. */
    static Intent started(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The name on a row of a member list. */
    private static String name(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return text(holder.itemView, R.id.directory_member_name);
    }

    private static String name(SwipeFlingAdapterView cards) {
        return text(cards.getSelectedView(), R.id.activity_tinder_item_full_name);
    }

    private static void swipe(final SwipeFlingAdapterView cards, boolean yes) throws Exception {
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
}
