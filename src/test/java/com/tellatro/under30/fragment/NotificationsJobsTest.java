/*
 * These Robolectric tests drive the notifications page of the main screen. Each test logs in,
 * moves the pager to page 3 and waits for the list to fill. openTab waits for both the expected
 * row count and at least one laid-out row, so message can read the row views directly. The tests
 * cover row order and what a row click opens, loading the next page on scroll, and the empty
 * state.
 */
package com.tellatro.under30.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.tellatro.under30.R;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.activity.MainActivity;
import com.tellatro.under30.activity.MemberActivity;
import com.tellatro.under30.activity.PostActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NotificationsJobsTest {

    /**
     * Each test runs against the servers this rule provides. The scroll test adds records to
     * TestApp.api before logging in, so that login sees them.
     */
    @Rule
    public final TestRule servers = TestApp.servers();

    /**
     * Waiting on the item count alone could pass before any row is laid out, and getChildAt would
     * then return null in message; the child-count check prevents that.
     */
    private static RecyclerView openTab(MainActivity main, final int rows) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.frag_notifications_list);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == rows && list.getChildCount() > 0;
            }
        });
        return list;
    }

    /**
     * Reads the child view at index row, which matches the adapter position only while the list
     * has not been scrolled.
     */
    private static String message(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.notification_message)).getText().toString();
    }

    @Test
    public void theTabListsNotificationsNewestFirstAndOpensThePostOrMemberARowNames() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        // This account has exactly two notifications, and row 0 must be the newer one.
        RecyclerView list = openTab(main, 2);
        assertEquals("BEN OKAFOR liked your post.", message(list, 0));
        assertEquals("ELI NOVAK started following you.", message(list, 1));

        // Row 0 refers to a post, so clicking it starts PostActivity with that post's id in
        // postId.
        list.getChildAt(0).performClick();
        // getNextStartedActivity takes the intent out of the queue, so the second call below sees
        // only the intent started by the row 1 click.
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("p-poll", post.getStringExtra("postId"));

        list.getChildAt(1).performClick();
        Intent member = shadowOf(main).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("u-eli", member.getStringExtra("userId"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Adds 25 post notifications for the same user, one day apart, so together with the two
        // seeded ones there are 27.
        for (int i = 0; i < 25; i++) {
            TestApp.api.collection("Notification").add(JsonParser.parseString("{\"_id\": \"p" + i
                    + "\", \"userId\": \"u-alice\", \"dateCreated\": \"" + String.format("2026-07-%02d", i + 1) + "T10:00:00.000Z\", \"content\":"
                    + " {\"message\": \"Eli Novak liked your post\", \"userId\": \"u-eli\", \"context\": {\"type\": \"post\", \"id\": \"p-poll\"}}}")
                    .getAsJsonObject());
        }
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        // The first page holds 20 rows. Scrolling to its last position (19) should fetch the rest:
        // 27 - 20 = 7 more, for a total of 27.
        final RecyclerView list = openTab(main, 20);
        list.scrollToPosition(19);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 27;
            }
        });
    }

    @Test
    public void withoutNotificationsTheTabSaysSo() throws Exception {
        // This account has no notifications, so only the empty view should appear.
        MainActivity main = TestApp.login("dana@example.com", "dana-pass1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        final View empty = main.findViewById(R.id.notification_list_empty);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        // Confirms the empty view is shown over an adapter that really is empty, not over rows
        // still loading.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.frag_notifications_list)).getAdapter().getItemCount());
    }
}
