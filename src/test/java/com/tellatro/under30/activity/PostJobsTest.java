/*
 * Robolectric tests that drive the app's feed, composer, post, likers, hashtag and media-viewer
 * screens against a fake backend, then check both what the screens show and what was stored in the
 * fake API's collections. Each test logs in through TestApp, waits for the feed to hold a known
 * number of posts and acts on rows found by post id rather than by fixed position. Posts are
 * seeded with addPost before login so they are in the first page load. The helpers below the tests
 * turn the repeated steps into single calls: fetching a bound row, posting a comment, faking a
 * media pick and finding what the server received. TestApp.await polls a condition, so checks on
 * network results are written as conditions rather than direct assertions.
 */
package com.tellatro.under30.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.adapter.PostsAdapter;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.view.DelayAutoCompleteTextView;
import com.tellatro.under30.view.PostMedia;
import com.tellatro.under30.view.PollResponseView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Every test starts from the same seeded backend held in TestApp.api; the feed tests rely on it
 * holding five posts, including the ids p-summit, p-link, p-poll and p-sponsor.
 */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    /**
     * The rule from TestApp runs the fake API and media servers around each test, so every test
     * gets them without setting them up itself.
     */
    @Rule
    public final TestRule servers = TestApp.servers();

    @Test
    public void theFeedPagesOnScrollAndAPullRefreshesIt() throws Exception {
        // Twenty extra posts with ids p-10 to p-29 whose creation minute equals i; starting at 10
        // keeps the minute two digits, so the timestamp strings stay well formed and sort by i,
        // making Update 29 the newest.
        for (int i = 10; i < 30; i++) addPost("p-" + i, "u-eli", "Update " + i, "2026-10-01T10:" + i + ":00.000Z", null);
        // Twenty extra plus five seeded posts make 25, so the first page holding 20 shows that the
        // feed loads in pages of 20.
        final RecyclerView list = feed(login(), 20);
        assertEquals("Update 29", content(list, 0));
        // Scrolling to the last loaded row, index 19, triggers the next page, which brings in the
        // remaining five; the seeded p-summit ends up last at index 24 as the oldest.
        list.scrollToPosition(19);
        TestApp.await(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("p-summit", item(list, 24).getId());

        // Added after the feed has loaded, so it can appear only through the refresh below.
        addPost("p-fresh", "u-dana", "Fresh news", "2026-11-01T10:00:00.000Z", null);
        // The pull gesture is skipped: the refresh listener is read from the private mListener
        // field of SwipeRefreshLayout and invoked directly; the list's parent is assumed to be
        // that layout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        // A refresh drops the loaded pages and reloads only the first 20 of the now 26 posts,
        // newest first.
        TestApp.await(() -> list.getAdapter().getItemCount() == 20 && "Fresh news".equals(content(list, 0)));
        // Paging goes on after the refresh.
        row(list, 0);
        // Waiting for row 0 above first means the list has taken in the reloaded items; scrolling
        // to 19 then loads the last six, giving 26.
        list.scrollToPosition(19);
        TestApp.await(() -> list.getAdapter().getItemCount() == 26);
    }

    @Test
    public void aPostWithAHashtagAndAMentionReachesTheFeed() throws Exception {
        MainActivity main = login();
        RecyclerView list = feed(main, 5);
        CreatePostActivity compose = TestApp.composer(main);
        final DelayAutoCompleteTextView text = (DelayAutoCompleteTextView) compose.findViewById(R.id.activity_create_post_compose);
        // Typed character by character so the mention lookup fires after each keystroke; the
        // prefix after @ matches exactly one member.
        type(text, "Congrats @da");
        TestApp.await(() -> text.getAdapter().getCount() == 1);
        // Without the dropdown the popup list would have no item views to click.
        text.showDropDown(); // the suggestions show by themselves in a focused window, which Robolectric doesn't give
        // The popup's list is only reachable through the private mPopup field of
        // AutoCompleteTextView.
        Field popup = android.widget.AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView suggestions = ((ListPopupWindow) popup.get(text)).getListView();
        // Choosing the suggestion replaces the partial mention with the member's full name; the
        // final text shows that a space follows, since the next typing adds no leading one.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        type(text, "on the #launch");
        shadowOf(compose).clickMenuItem(R.id.action_create_post);

        // Worked offsets: "Congrats " is nine characters, so the user tag starts at 9 and spans
        // the nine-character name; " on the " takes the text to 26, where the seven-character
        // #launch begins.
        JsonObject post = awaitPost("Congrats Dana Ruiz on the #launch");
        assertEquals(tag("Dana Ruiz", "user", 9, 9), tagOf(post, "user"));
        // The user tag must also carry the chosen member's id, not only the displayed name.
        assertTrue(post.toString().contains("\"userId\":\"u-dana\""));
        assertEquals(tag("#launch", "hashtag", 26, 7), tagOf(post, "hashtag"));
        TestApp.await(() -> "Congrats Dana Ruiz on the #launch".equals(content(list, 0)));
    }

    /**
     * Native graphics mode lets the picked PNG be decoded and drawn, which both the preview and
     * the feed image need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPhotoIsUploadedWithThePost() throws Exception {
        MainActivity main = login();
        RecyclerView list = feed(main, 5);
        CreatePostActivity compose = TestApp.composer(main);
        type((EditText) compose.findViewById(R.id.activity_create_post_compose), "Our new loom");
        File photo = new File(compose.getCacheDir(), "loom.png");
        Files.write(photo.toPath(), TestApp.png());
        // Choice 1 in the add-media dialog is the photo option; the fake media store maps the
        // picked Uri to this file.
        pickMedia(compose, 1, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, photo);
        // The preview holder becomes visible only after the picked file has been resolved and
        // attached.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.activity_create_post_preview_holder).getVisibility());
        shadowOf(compose).clickMenuItem(R.id.action_create_post);

        // The photo is uploaded before the post is saved, so the stored post refers to the upload
        // by type, url and name.
        JsonObject media = awaitPost("Our new loom").getAsJsonObject("_media");
        assertEquals("image", media.get("type").getAsString());
        assertTrue(media.get("url").getAsString().startsWith("http://localhost:8183/"));
        TestApp.await(() -> "Our new loom".equals(content(list, 0)));
        // The feed row loads the uploaded picture by the name the server stored, which proves the
        // upload is read back.
        TestApp.awaitPicture((ImageView) row(list, 0).itemView.findViewById(R.id.post_content_image), media.get("name").getAsString());
    }

    @Test
    public void aPickedVideoIsUploadedWithThePost() throws Exception {
        MainActivity main = login();
        CreatePostActivity compose = TestApp.composer(main);
        type((EditText) compose.findViewById(R.id.activity_create_post_compose), "Demo day");
        File video = new File(compose.getCacheDir(), "demo.mp4");
        // The bytes are not a real video; only the upload path and the stored type and extension
        // are checked.
        Files.write(video.toPath(), "not really a film".getBytes(StandardCharsets.UTF_8));
        // Choice 2 is the video option, resolved through the video collection's DATA column.
        pickMedia(compose, 2, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA, video);
        shadowOf(compose).clickMenuItem(R.id.action_create_post);

        JsonObject media = awaitPost("Demo day").getAsJsonObject("_media");
        assertEquals("video", media.get("type").getAsString());
        // The stored url keeps the file's .mp4 extension.
        assertTrue(media.get("url").getAsString().endsWith(".mp4"));
    }

    @Test
    public void aLinkInThePostShowsItsPreviewAndIsSentWithIt() throws Exception {
        // Port 0 lets the system pick a free port for this throwaway page server.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/launch", exchange -> {
            // The page's only content is an og:title meta tag, so the preview title can only come
            // from that tag.
            byte[] page = "<html><head><meta property=\"og:title\" content=\"Loomwise launches\"></head></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            MainActivity main = login();
            CreatePostActivity compose = TestApp.composer(main);
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/launch";
            ((EditText) compose.findViewById(R.id.activity_create_post_compose)).setText("Big day " + url);
            final TextView title = (TextView) compose.findViewById(R.id.activity_create_post_preview_link).findViewById(R.id.post_content_link_description);
            // The preview fetch is asynchronous; posting before the title arrives could send the
            // post without its link media.
            TestApp.await(() -> "Loomwise launches".equals(title.getText().toString()));
            shadowOf(compose).clickMenuItem(R.id.action_create_post);

            JsonObject media = awaitPost("Big day " + url).getAsJsonObject("_media");
            assertEquals("link", media.get("type").getAsString());
            assertEquals(url, media.get("url").getAsString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            site.stop(0);
        }
    }

    @Test
    public void aVipPostGoesToTheVipChannelWithTheVipHashtag() throws Exception {
        MainActivity main = login();
        RecyclerView list = feed(main, 5);
        CreatePostActivity compose = TestApp.composer(main);
        type((EditText) compose.findViewById(R.id.activity_create_post_compose), "Backstage");
        // The toggle makes the post VIP, which changes both the channel and the text.
        compose.findViewById(R.id.vip_post_toggle).performClick();
        shadowOf(compose).clickMenuItem(R.id.action_create_post);

        // The VIP hashtag is appended after a space: "Backstage " is ten characters, so #summitvip
        // starts at 10 and is ten long, matching the tag checked below.
        JsonObject post = awaitPost("Backstage #summitvip");
        assertEquals("under30:boston:oct16:vip", post.get("channel").getAsString());
        assertEquals(tag("#summitvip", "hashtag", 10, 10), tagOf(post, "hashtag"));
        TestApp.await(() -> "Backstage #summitvip".equals(content(list, 0)));
        // VIP rows are told apart in the feed by a background on the row view.
        assertNotNull(((ViewGroup) row(list, 0).itemView).getBackground());
    }

    @Test
    public void textSharedFromAnotherAppOpensTheComposer() throws Exception {
        login();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth a read");
        // The package manager resolves which activity handles plain-text ACTION_SEND, so the test
        // reaches the composer the same way another app's share would.
        send.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).getComponentInfo().getComponentName());
        CreatePostActivity compose = Robolectric.buildActivity(CreatePostActivity.class, send).setup().get();
        assertEquals("Worth a read", ((EditText) compose.findViewById(R.id.activity_create_post_compose)).getText().toString());
        shadowOf(compose).clickMenuItem(R.id.action_create_post);

        awaitPost("Worth a read");
        // After posting, the shared-text flow ends by starting the main screen.
        TestApp.awaitStarted(MainActivity.class.getName());
    }

    @Test
    public void theBrowserSharesAnImageAsAPost() throws Exception {
        // By address: the composer previews only links with a dotted host.
        String image = ForbesApplication.cloudinary.url().generate("under30/posts/stage").replace("localhost", "127.0.0.1");
        // A link post whose url and meta url both point at the image, so the row shows it as an
        // image and tapping it opens the browser.
        addPost("p-poster", "u-dana", "Our poster", "2026-10-01T10:00:00.000Z", "{\"type\": \"link\", \"url\": \"" + image + "\", \"meta\": {\"title\": \"Poster\", \"url\": \"" + image + "\"}}");
        RecyclerView list = feed(login(), 6);
        // Five seeded posts plus this one make six; the image in this row opens the in-app browser
        // on the image's url.
        row(list, position(list, "p-poster")).itemView.findViewById(R.id.post_content_image).performClick();
        ForbesBrowser browser = TestApp.open(ForbesBrowser.class);
        shadowOf(browser).clickMenuItem(R.id.activity_browser_share_post);
        CreatePostActivity compose = TestApp.open(CreatePostActivity.class);
        // Sharing from the browser starts the composer with the page's url as the post text.
        assertEquals(image, ((EditText) compose.findViewById(R.id.activity_create_post_compose)).getText().toString());
        View preview = compose.findViewById(R.id.activity_create_post_preview_link).findViewById(R.id.post_content_progress);
        // The progress view hides once the link preview has finished loading for the url.
        TestApp.await(() -> preview.getVisibility() == View.GONE);
        shadowOf(compose).clickMenuItem(R.id.action_create_post);
        // The stored media url must be the image url itself, unchanged by the composer.
        assertEquals(image, awaitPost(image).getAsJsonObject("_media").get("url").getAsString());
    }

    @Test
    public void aPostOpensWithItsCommentsAndTakesANewOne() throws Exception {
        RecyclerView list = feed(login(), 5);
        PostActivity post = openPost(list, "p-summit");
        RecyclerView comments = (RecyclerView) post.findViewById(R.id.activity_post_full);
        // Position 0 of the comments list holds something other than a comment, so the first
        // seeded comment is at 1; a comment row shows the author's name in capitals before the
        // text.
        assertEquals("BEN OKAFOR Can't wait!", commentText(comments, 1));

        // The two trailing spaces test that the text is trimmed before it is stored.
        comment(post, "See you there  ");
        // Two comments on the server and three rows means the new comment was both saved and added
        // to the open list.
        TestApp.await(() -> TestApp.api.collection("Comment").size() == 2 && comments.getAdapter().getItemCount() == 3);
        assertEquals("See you there", TestApp.api.collection("Comment").get(1).get("content").getAsString());
        assertEquals("ALICE CHEN See you there", commentText(comments, 2));
    }

    @Test
    public void anEmptyCommentIsRefusedByTheServerAndAnOverlongOneIsNotSent() throws Exception {
        PostActivity post = openPost(feed(login(), 5), "p-summit");
        EditText input = (EditText) post.findViewById(R.id.activity_post_full_input);
        // 601 characters is one over the 600 limit named in the error.
        char[] longText = new char[601];
        Arrays.fill(longText, 'a');
        comment(post, new String(longText));
        assertEquals("You have exceeded the maximum character count of 600", input.getError().toString());
        // A refused overlong comment keeps all 601 characters in the box, so the user can shorten
        // it.
        assertEquals(601, input.getText().length());

        // Blank text passes the length check and is sent; the server refuses it, and the app
        // reports the failure with the generic retry toast.
        comment(post, "   ");
        TestApp.await(() -> post.getString(R.string.network_error_try_again).equals(ShadowToast.getTextOfLatestToast()));
        // Still only the one seeded comment: neither attempt was stored.
        assertEquals(1, TestApp.api.collection("Comment").size());
    }

    @Test
    public void likingAndUnlikingChangeTheCountAndTheLikers() throws Exception {
        final RecyclerView list = feed(login(), 5);
        View row = row(list, position(list, "p-link")).itemView;
        final TextView count = (TextView) row.findViewById(R.id.feed_post_like_count_btn);
        View like = row.findViewById(R.id.feed_post_like_btn);
        like.performClick();
        // The button turns gold at once, before the server answers, while the count waits for the
        // response.
        assertEquals(R.drawable.circle_like_btn_gold, shadowOf(like.getBackground()).getCreatedFromResId());
        // The count label uses the singular for one like and, as the last step shows, the plural
        // for zero.
        TestApp.await(() -> "1 Like".equals(count.getText().toString()));
        assertEquals("u-alice", likeOf("p-link").get("userId").getAsString());

        // Tapping the count opens the list of members who liked the post.
        count.performClick();
        LikesListActivity likers = TestApp.open(LikesListActivity.class);
        RecyclerView names = (RecyclerView) likers.findViewById(R.id.activity_like_list_list);
        TestApp.await(() -> names.getAdapter().getItemCount() == 1);
        assertEquals("1", ((TextView) likers.findViewById(R.id.activity_like_count)).getText().toString());

        // Looked up again because the row may have been rebound since the like, leaving the
        // earlier view reference stale.
        like = row(list, position(list, "p-link")).itemView.findViewById(R.id.feed_post_like_btn);
        like.performClick();
        // Unliking deletes the like record on the server and returns the label to zero.
        TestApp.await(() -> likeOf("p-link") == null && "0 Likes".equals(
                ((TextView) row(list, position(list, "p-link")).itemView.findViewById(R.id.feed_post_like_count_btn)).getText().toString()));
    }

    @Test
    public void aVoteShowsEachResponsesShare() throws Exception {
        final RecyclerView list = feed(login(), 5);
        ViewGroup responses = (ViewGroup) row(list, position(list, "p-poll")).itemView.findViewById(R.id.response_layout);
        // Votes for the second response; both shares then reading 50% means the first response
        // already held one vote, one of two each.
        responses.getChildAt(1).findViewById(R.id.poll_response_text).performClick();
        TestApp.await(() -> "50%".equals(percentage(list, 1)) && "50%".equals(percentage(list, 0)));
        // Index 1 of the stored Post collection is the poll.
        JsonObject poll = TestApp.api.collection("Post").get(1);
        assertEquals(1, poll.getAsJsonObject("_poll").getAsJsonArray("_responses").get(1).getAsJsonObject().get("count").getAsInt());
        // The new respondent is appended after the one already recorded.
        assertEquals("u-alice", poll.getAsJsonArray("respondents").get(1).getAsJsonObject().get("userId").getAsString());
    }

    @Test
    public void deletingOwnPostRemovesItFromTheServerAndTheFeed() throws Exception {
        final RecyclerView list = feed(login(), 5);
        row(list, position(list, "p-poll")).itemView.findViewById(R.id.feed_poll_post_menu_overflow).performClick();
        // Tapping Delete in the options list only asks for confirmation; the positive button of
        // the next dialog confirms.
        TestApp.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // position returns -1 once the poll is gone from the adapter.
        TestApp.await(() -> list.getAdapter().getItemCount() == 4 && position(list, "p-poll") < 0);
        assertEquals(4, TestApp.api.collection("Post").size());
    }

    @Test
    public void markingAnotherMembersPostAsSpamIsTrackedAndLeavesItsMenuOn() throws Exception {
        final RecyclerView list = feed(login(), 5);
        View menu = row(list, position(list, "p-summit")).itemView.findViewById(R.id.feed_post_menu_overflow);
        menu.performClick();
        TestApp.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Mark as Spam");
        // Hits recorded by the default tracker; the newest one is checked for the spam event.
        List<java.util.Map<String, String>> hits = ForbesApplication.getDefaultTracker().sentHits;
        assertTrue(hits.get(hits.size() - 1).containsValue("Spam Post Option Selected"));
        // Unlike delete, marking as spam leaves the post in place and its menu usable.
        assertTrue(menu.isEnabled());
        assertEquals(5, TestApp.api.collection("Post").size());
    }

    @Test
    public void aHashtagOpensItsPosts() throws Exception {
        final RecyclerView list = feed(login(), 5);
        TextView text = (TextView) row(list, position(list, "p-sponsor")).itemView.findViewById(R.id.feed_post_content);
        ((Spanned) text.getText()).getSpans(24, 31, ClickableSpan.class)[0].onClick(text);
        HashTagActivity hashTag = TestApp.open(HashTagActivity.class);
        assertEquals("#summit", hashTag.getSupportActionBar().getTitle());
        RecyclerView posts = (RecyclerView) hashTag.findViewById(R.id.fragment_member_profile_full);
        // Two posts carry #summit, with the sponsored one listed first.
        TestApp.await(() -> posts.getAdapter().getItemCount() == 2);
        assertEquals("p-sponsor", item(posts, 0).getId());
        assertEquals("p-summit", item(posts, 1).getId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPostsPhotoVideoAndLinkOpen() throws Exception {
        // A video post with no url, only a stored name; the player url is built from that name.
        addPost("p-video", "u-dana", "Panel recording", "2026-10-01T10:00:00.000Z", "{\"name\": \"under30/posts/panel\", \"type\": \"video\"}");
        final RecyclerView list = feed(login(), 6);

        View summit = row(list, position(list, "p-summit")).itemView;
        // The row's image is the seeded photo of p-summit, loaded by its stored name.
        TestApp.awaitPicture((ImageView) summit.findViewById(R.id.post_content_image), "under30/posts/stage");
        summit.findViewById(R.id.post_content_image).performClick();
        Activity viewer = TestApp.open(PhotoViewerActivity.class);
        // The viewer shows its progress view until the full photo has loaded.
        TestApp.await(() -> viewer.findViewById(R.id.activity_photo_viewer_progress).getVisibility() == View.GONE);
        ImageView photo = (ImageView) viewer.findViewById(R.id.activity_photo_viewer_image);
        assertNotNull(photo.getDrawable());
        // A drag leaves the viewer open; flicking the photo away closes it.
        long start = SystemClock.uptimeMillis();
        // Worked drag: down at y 400, then a 100-pixel move to 300 keeps the viewer open;
        // continuing to 150, 250 pixels from the start, and lifting closes it.
        photo.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 400, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertFalse(viewer.isFinishing());
        photo.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, 100, 150, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_UP, 100, 150, 0));
        assertTrue(viewer.isFinishing());

        row(list, position(list, "p-video")).itemView.findViewById(R.id.post_content_image).performClick();
        // awaitStarted returns the intent that started the player, which is then used to build the
        // player activity for real.
        Intent play = TestApp.awaitStarted(VideoPlayerActivity.class.getName());
        Activity video = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        assertEquals(play.getStringExtra("url"), shadowOf((VideoView) video.findViewById(R.id.activity_video_player)).getVideoPath());
        // The player url is a video-upload url on the media server that carries the post's stored
        // media name.
        assertTrue(play.getStringExtra("url").matches("http://localhost:8183/.*/video/upload/.*under30/posts/panel.*"));

        row(list, position(list, "p-link")).itemView.findViewById(R.id.post_content_image).performClick();
        Intent link = TestApp.awaitStarted(ForbesBrowser.class.getName());
        // Tapping a link post's image opens the in-app browser on the link's url.
        assertEquals("https://example.com/funding", link.getStringExtra(ForbesBrowser.INTENT_URL_STRING));
    }

    // ---- helpers ----

    private static MainActivity login() throws Exception {
        // The same seeded member logs in for every test; the ids checked on likes and votes belong
        // to this member.
        return TestApp.login("alice@example.com", "alice-pass1");
    }

    /**
     * Appends a post to the fake server's Post collection; only posts added before the feed loads
     * appear without a refresh.
     */
    private static void addPost(String id, String userId, String content, String date, String media) {
        // Defaults every post starts with: no respondents, no tags and not sponsored.
        JsonObject post = JsonParser.parseString("{\"respondents\": [], \"_tags\": [], \"isSponsored\": false}").getAsJsonObject();
        post.addProperty("id", id);
        post.addProperty("userId", userId);
        post.addProperty("content", content);
        post.addProperty("dateCreated", date);
        // Created and modified dates are the same, as for a post never edited.
        post.addProperty("dateModified", date);
        // media is raw JSON text; null leaves the post without a _media object.
        if (media != null) post.add("_media", JsonParser.parseString(media));
        TestApp.api.collection("Post").add(post);
    }

    /**
     * Waits for the feed to hold exactly the given count, which both confirms the load and pins
     * the expected page size.
     */
    private static RecyclerView feed(MainActivity main, int posts) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.frag_feed_list);
        TestApp.await(() -> list.getAdapter().getItemCount() == posts);
        return list;
    }

    private static Post item(RecyclerView list, int position) {
        // Reads from the adapter's items, so it works for rows not yet laid out.
        return ((PostsAdapter) list.getAdapter()).getItem(position);
    }

    private static String content(RecyclerView list, int position) {
        return item(list, position).getContent();
    }

    /**
     * Finds a post by id in the adapter's current items, returning -1 when the id is absent, which
     * tests use to prove removal.
     */
    private static int position(RecyclerView list, String postId) {
        List<Post> posts = ((PostsAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).getId().equals(postId)) return i;
        }
        return -1;
    }

    private static RecyclerView.ViewHolder row(final RecyclerView list, final int position) throws Exception {
        // Scrolled again on each try: a scroll before the list has taken in a new item is dropped.
        TestApp.await(() -> {
            list.scrollToPosition(position);
            // The await repeats until the holder exists, meaning the row is bound and in view.
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String percentage(RecyclerView list, int response) throws Exception {
        ViewGroup responses = (ViewGroup) row(list, position(list, "p-poll")).itemView.findViewById(R.id.response_layout);
        PollResponseView view = (PollResponseView) responses.getChildAt(response);
        TextView text = (TextView) view.findViewById(R.id.poll_response_percentage);
        // Returns null when the percentage is hidden, as it is before the member has voted.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static PostActivity openPost(RecyclerView list, String postId) throws Exception {
        // The comment-count button on a feed row opens the full post with its comments.
        row(list, position(list, postId)).itemView.findViewById(R.id.feed_post_comment_count_btn).performClick();
        final PostActivity post = TestApp.open(PostActivity.class);
        final RecyclerView comments = (RecyclerView) post.findViewById(R.id.activity_post_full);
        // More than one item means at least one comment has loaded after position 0.
        TestApp.await(() -> comments.getAdapter().getItemCount() > 1);
        return post;
    }

    private static void comment(PostActivity post, String text) {
        EditText input = (EditText) post.findViewById(R.id.activity_post_full_input);
        input.setText(text);
        // Sending from the keyboard's action key is what submits the comment; there is no separate
        // send button click here.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private static String commentText(RecyclerView comments, int position) throws Exception {
        View row = row(comments, position).itemView;
        return ((TextView) row.findViewById(R.id.comment_content)).getText().toString();
    }

    /** Types one character at a time, as the keyboard does. */
    private static void type(EditText text, String typed) {
        // Each append is a separate edit, so text watchers see the text grow one character at a
        // time.
        for (char c : typed.toCharArray()) text.append(String.valueOf(c));
    }

    /**
     * Fakes the whole media pick: opens the add-media dialog, picks the given choice, checks that
     * a pick intent was started and returns a result that the fake media store can resolve.
     */
    private static void pickMedia(CreatePostActivity compose, int choice, Uri collection, String column, File file) {
        shadowOf(compose).clickMenuItem(R.id.action_create_post_add_image);
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The query below answers only this exact Uri; any other Uri gets null.
        Uri picked = Uri.withAppendedPath(collection, "7");
        // A one-row cursor whose single column holds the file's path, as the media store's DATA
        // column would.
        final MatrixCursor row = new MatrixCursor(new String[]{column});
        row.addRow(new Object[]{file.getPath()});
        // The device's media store, holding the one picked file.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return uri.equals(picked) ? row : null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Delivering RESULT_OK with the picked Uri sends the composer to query the provider
        // registered above.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static JsonObject awaitPost(final String content) throws Exception {
        // Posts are saved asynchronously, so the stored post is polled for by its exact text.
        TestApp.await(() -> findPost(content) != null);
        return findPost(content);
    }

    private static JsonObject findPost(String content) {
        for (JsonObject post : TestApp.api.collection("Post")) {
            // Entries without content are skipped instead of failing on a missing field.
            if (post.has("content") && content.equals(post.get("content").getAsString())) return post;
        }
        return null;
    }

    /**
     * Returns the logged-in member's like on the given post, or null once it has been removed.
     */
    private static JsonObject likeOf(String postId) {
        for (JsonObject like : TestApp.api.collection("Like")) {
            if (postId.equals(like.get("postId").getAsString()) && "u-alice".equals(like.get("userId").getAsString())) return like;
        }
        return null;
    }

    /**
     * Joins the four fields into one string, so one assertEquals checks them all, e.g.
     * "#launch/hashtag/26/7".
     */
    private static String tag(String text, String type, int start, int length) {
        return text + "/" + type + "/" + start + "/" + length;
    }

    /**
     * Returns the first tag of the given type in the stored post in the same joined form, or null
     * when the post has none.
     */
    private static String tagOf(JsonObject post, String type) {
        for (com.google.gson.JsonElement e : post.getAsJsonArray("_tags")) {
            JsonObject t = e.getAsJsonObject();
            if (type.equals(t.get("type").getAsString())) return tag(t.get("text").getAsString(), t.get("type").getAsString(), t.get("startIndex").getAsInt(), t.get("length").getAsInt());
        }
        return null;
    }

    @Test
    public void leavingTheDeleteConfirmationWithBackTurnsThePostsMenuBackOn() throws Exception {
        // Same start as the delete test, but the confirmation is left with Back instead of
        // confirmed.
        final RecyclerView list = feed(login(), 5);
        final View menu = row(list, position(list, "p-poll")).itemView.findViewById(R.id.feed_poll_post_menu_overflow);
        menu.performClick();
        TestApp.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Delete");
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        // The menu is disabled while the confirmation is open; backing out must turn it on again.
        TestApp.await(() -> menu.isEnabled());
        // All five posts remain, so nothing was deleted.
        assertEquals(5, TestApp.api.collection("Post").size());
    }

    @Test
    public void aPollCardOpensItsPost() throws Exception {
        RecyclerView list = feed(login(), 5);
        // Tapping the poll body, not a button, opens the post, passing its id in the postId extra.
        row(list, position(list, "p-poll")).itemView.findViewById(R.id.feed_poll_post_content_layout).performClick();
        assertEquals("p-poll", TestApp.awaitStarted(PostActivity.class.getName()).getStringExtra("postId"));
    }

    @Test
    public void aLinksTitleShowsOnlyWhenItHasOne() throws Exception {
        // A link whose meta has a url but no title; its row must hide the title view.
        addPost("p-untitled", "u-dana", "No title", "2026-10-01T10:00:00.000Z", "{\"type\": \"link\", \"url\": \"https://example.com/a\", \"meta\": {\"url\": \"https://example.com/a\"}}");
        MainActivity main = login();
        RecyclerView list = feed(main, 6);
        assertEquals(View.GONE, row(list, position(list, "p-untitled")).itemView.findViewById(R.id.post_content_link_description).getVisibility());

        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            // Any path except /launch serves a blank title, so a title of only whitespace counts
            // as none.
            String title = exchange.getRequestURI().getPath().equals("/launch") ? "Loomwise launches" : " ";
            byte[] page = ("<html><head><title>" + title + "</title></head></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            CreatePostActivity compose = TestApp.composer(main);
            EditText text = (EditText) compose.findViewById(R.id.activity_create_post_compose);
            PostMedia preview = (PostMedia) compose.findViewById(R.id.activity_create_post_preview_link);
            TextView title = (TextView) preview.findViewById(R.id.post_content_link_description);
            String url = "http://127.0.0.1:" + site.getAddress().getPort();
            text.setText("Look " + url + "/blank");
            // Waits until the preview holds media for the /blank url, so the hidden title below
            // reflects that fetch and not one still in progress.
            TestApp.await(() -> preview.getMedia() != null && (url + "/blank").equals(preview.getMedia().getUrl()));
            assertEquals(View.GONE, title.getVisibility());
            // Changing the link replaces the preview with the new page's metadata.
            text.setText("Look " + url + "/launch");
            TestApp.await(() -> "Loomwise launches".equals(title.getText().toString()));
            assertEquals(View.VISIBLE, title.getVisibility());
        } finally {
            site.stop(0);
        }
    }

    @Test
    public void aHashDeletedAtOnceTagsNothingAndACancelledVideoPickerKeepsThePhoto() throws Exception {
        CreatePostActivity compose = TestApp.composer(login());
        EditText text = (EditText) compose.findViewById(R.id.activity_create_post_compose);
        type(text, "Weekend#");
        // The # is removed right after it is typed, before any word follows it, so no hashtag is
        // started.
        text.getText().delete(text.length() - 1, text.length());
        type(text, " loom");
        File photo = new File(compose.getCacheDir(), "loom.png");
        Files.write(photo.toPath(), TestApp.png());
        pickMedia(compose, 1, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, photo);
        shadowOf(compose).clickMenuItem(R.id.action_create_post_add_image);
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice 2 opens the video picker, which is then cancelled with no data.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(compose).clickMenuItem(R.id.action_create_post);

        JsonObject post = awaitPost("Weekend loom");
        // The stored JSON must carry no hashtag tag at all.
        assertFalse(post.toString().contains("hashtag"));
        // The cancelled video pick left the earlier photo attached.
        assertEquals("image", post.getAsJsonObject("_media").get("type").getAsString());
    }
}
