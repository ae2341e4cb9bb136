/*
 * Exercises the app's messaging end to end under Robolectric against the servers set up by the
 * rule. It covers sign-in and logout of the app's LayerClient, the conversation list on pager tab
 * 2, opening a chat and sending from it, push notifications, and conversation metadata. Other
 * members are played by `device`, which builds a second LayerClient and answers its authentication
 * challenge with a signed identity token. Sync, loading and rendering finish after the triggering
 * call returns, so each check on them polls through `TestApp.await` instead of asserting once.
 * `row` and `text` read cells from a freshly built first row of the conversation list's adapter.
 */
package com.tellatro.under30.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calroto.atlas.AtlasConversationsList;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.core.LayerException;
import com.calroto.sdk.listeners.AuthenticationListener;
import com.calroto.sdk.listeners.ChangeListener;
import com.calroto.sdk.model.Conversation;
import com.calroto.sdk.model.Message;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.TestApp;
import com.tellatro.under30.activity.AtlasMessagesScreen;
import com.tellatro.under30.activity.MainActivity;
import com.tellatro.under30.activity.MemberActivity;
import com.tellatro.under30.activity.SettingsActivity;
import com.tellatro.under30.fragment.AtlasConversationsFragment;
import com.tellatro.under30.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.IdentityTokens;

@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    @Rule
    public final TestRule servers = TestApp.servers();

    @Test
    public void theMainScreenAuthenticatesToMessagingAndLogoutEndsItAndItsPushes() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        final LayerClient client = ForbesApplication.getLayerApi().getLayerClient();
        assertEquals("u-alice", client.getAuthenticatedUserId());
        // Waiting for the push token to be stored first means the later check that it is gone
        // actually shows logout removed it.
        final SharedPreferences gcm = pushRegistration(main);

        // Logout is driven from the Settings screen reached through the More menu. The wait then
        // needs both a deauthenticated client and a registration_id that is empty or absent.
        TestApp.tap(TestApp.openFromMore(main, "Settings", SettingsActivity.class), "Logout");
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return !client.isAuthenticated() && gcm.getString("registration_id", "").isEmpty();
            }
        });
        // A message sent to the logged-out member must not raise a notification. Waiting for
        // `isSent` makes sure the server accepted it before that check.
        LayerClient ben = device("u-ben");
        final Conversation sent = ben.newConversation("u-alice");
        ben.sendMessage(sent, "Still there?");
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return sent.getLastMessage().isSent();
            }
        });
        // Runs all work queued on the main looper, so any notification a push would post has been
        // posted before asserting that id 1 is absent.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void theMessagesTabListsConversationsWithNamesAndPictures() throws Exception {
        // The conversation is created before the app signs in, so the list has to pick it up from
        // what it loads after login.
        LayerClient ben = device("u-ben");
        Conversation conversation = ben.newConversation("u-alice");
        ben.sendMessage(conversation, "Hi Alice");

        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Pager index 2 is the messages tab. The list is looked up after selecting it.
        final AtlasConversationsList list = (AtlasConversationsList) main.findViewById(R.id.atlas_screen_conversations_conversations_list);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // The name cell (index 0) and the preview cell (index 1) fill in after the row
                // appears. The wait therefore needs the single row with the member's display name
                // and a non-empty preview before the exact preview text is asserted.
                return list.listView.getCount() == 1 && "Ben Okafor".equals(text(row(list), 0)) && !text(row(list), 1).isEmpty();
            }
        });
        final ViewGroup row = row(list);
        assertEquals("Hi Alice", text(row, 1));
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // The avatar in the row's first child is polled on its own until it has a
                // drawable, apart from the text checks.
                return ((ImageView) row.getChildAt(0)).getDrawable() != null;
            }
        });
        // Once a row is shown, the empty-state view must be hidden.
        assertEquals(View.GONE, main.findViewById(R.id.conversation_list_empty).getVisibility());
    }

    @Test
    public void withoutConversationsTheTabSaysSo() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        final View empty = main.findViewById(R.id.conversation_list_empty);
        // The empty view's visibility is polled because it changes only once loading has run. The
        // list's own `isEmpty` then confirms there are no rows.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(((AtlasConversationsList) main.findViewById(R.id.atlas_screen_conversations_conversations_list)).isEmpty());
    }

    @Test
    public void aProfileStartsAChatWithTheMemberThenOpensIt() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        // The intent started by `openMemberActivity` is taken from the main activity's shadow and
        // used to build the profile screen.
        Utils.openMemberActivity(main, "u-ben", "Ben Okafor", false);
        final MemberActivity profile = Robolectric.buildActivity(MemberActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Polls until the message button is in the profile's view tree before clicking it.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return profile.findViewById(R.id.activity_member_profile_feed_message) != null;
            }
        });
        profile.findViewById(R.id.activity_member_profile_feed_message).performClick();
        // With no conversation yet, the click must start the chat screen in new-conversation mode,
        // passing the member's id and name as extras.
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(AtlasMessagesScreen.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("conversation.new", false));
        assertEquals("u-ben", chat.getStringExtra("user.id"));
        assertEquals("Ben Okafor", chat.getStringExtra("user.name"));

        // Sending creates the conversation. A second click on the same button must then open that
        // conversation by its URI.
        send(Robolectric.buildActivity(AtlasMessagesScreen.class, chat).setup().get(), "Hi Ben");
        profile.findViewById(R.id.activity_member_profile_feed_message).performClick();
        // The expected URI comes from the first conversation the app's client has with that
        // member.
        Conversation conversation = ForbesApplication.getLayerApi().getLayerClient().getConversationsWithParticipants("u-ben").get(0);
        assertEquals(conversation.getUri().toString(), shadowOf(profile).getNextStartedActivity().getStringExtra("conversation.uri"));
    }

    @Test
    public void aChatShowsTheMessagesAndASentOneReachesTheOtherMember() throws Exception {
        final LayerClient ben = device("u-ben");
        ben.sendMessage(ben.newConversation("u-alice"), "Hi Alice");
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        // `openChat` returns only after the messages have loaded, so item 0 can be read at once.
        AtlasMessagesScreen chat = openChat(main);
        ListView messages = (ListView) chat.findViewById(R.id.messages_list);
        assertEquals("Hi Alice", AtlasConversationsList.getText((Message) messages.getItemAtPosition(0)));

        send(chat, "Hi Ben");
        // The other device connects after the send so it syncs the new message. The wait reads the
        // last message of that device's first conversation.
        ben.connect();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Hi Ben".equals(AtlasConversationsList.getText(ben.getConversations().get(0).getLastMessage()));
            }
        });
    }

    @Test
    public void aNewMessageIsPushedToTheOpenChatAndTheListAndItsNotificationOpensTheChat() throws Exception {
        final LayerClient ben = device("u-ben");
        Conversation sent = ben.newConversation("u-alice");
        ben.sendMessage(sent, "Are you at the summit?");
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        // Waiting for push registration first lets the message below arrive as a push and raise a
        // notification.
        pushRegistration(main);
        final ListView chat = (ListView) openChat(main).findViewById(R.id.messages_list);
        final AtlasConversationsList list = (AtlasConversationsList) main.findViewById(R.id.atlas_screen_conversations_conversations_list);

        // The second message must show up in three places at once: as the second item of the open
        // chat, as the preview in the list row, and as the content text of notification id 1.
        ben.sendMessage(sent, "I'm by the main stage now.");
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                Notification shown = shadowOf(notifications).getNotification(1);
                return chat.getCount() == 2 && "I'm by the main stage now.".equals(text(row(list), 1))
                        && shown != null && "I'm by the main stage now.".equals(shadowOf(shown).getContentText().toString());
            }
        });
        Notification notification = shadowOf(notifications).getNotification(1);
        // The notification's content intent is replayed to build a fresh chat screen. That screen
        // must list both messages, the earlier one first.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        final ListView messages = (ListView) Robolectric.buildActivity(AtlasMessagesScreen.class, open).setup().get().findViewById(R.id.messages_list);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return messages.getCount() == 2;
            }
        });
        assertEquals("Are you at the summit?", AtlasConversationsList.getText((Message) messages.getItemAtPosition(0)));
    }

    @Test
    public void metadataPutOnAConversationReachesTheOtherMemberOnSync() throws Exception {
        LayerClient dana = device("u-dana");
        Conversation conversation = dana.newConversation("u-eli");
        dana.sendMessage(conversation, "Which room?");
        conversation.putMetadata("room", "4B");
        // A sync holds the store while it runs, so the first one to end after the put has pushed it.
        final AtomicBoolean synced = new AtomicBoolean();
        dana.registerChangeListener(new ChangeListener.AsyncChangeListener() {
            public void onEventAsync(LayerChangeEvent change) {
                synced.set(true);
            }
        });
        // Connect comes only after the listener is registered, so the first change event after the
        // put cannot be missed.
        dana.connect();
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return synced.get();
            }
        });

        // A fresh client for the other participant must see exactly one conversation, whose
        // metadata holds the room value the sender put.
        final LayerClient eli = device("u-eli");
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return eli.getConversations().size() == 1 && "4B".equals(eli.getConversations().get(0).getMetadata().getValue("room"));
            }
        });
    }

    /**
     * Waits until the app's client has given the messaging service this device's push token.
     */
    private static SharedPreferences pushRegistration(Context app) throws Exception {
        // The preferences file name includes the app id. An empty or missing registration_id
        // counts as unregistered. The same object is returned so callers can later watch the value
        // being cleared.
        final SharedPreferences gcm = app.getSharedPreferences("gcm." + ForbesApplication.getLayerAppId(), 0);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return !gcm.getString("registration_id", "").isEmpty();
            }
        });
        return gcm;
    }

    /**
     * Opens the messages tab, waits for its one conversation, and opens that chat.
     */
    private static AtlasMessagesScreen openChat(MainActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        final AtlasConversationsList list = (AtlasConversationsList) main.findViewById(R.id.atlas_screen_conversations_conversations_list);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one row is required, so this helper only fits tests that set up a single
                // conversation.
                return list.listView.getCount() == 1;
            }
        });
        // Clicking position 0 makes the main activity start the chat, and the started intent is
        // used to build the chat screen.
        list.listView.performItemClick(row(list), 0, 0);
        AtlasMessagesScreen chat = Robolectric.buildActivity(AtlasMessagesScreen.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The conversation's row can show before its messages are synced.
        final ListView messages = (ListView) chat.findViewById(R.id.messages_list);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return messages.getCount() > 0;
            }
        });
        return chat;
    }

    /**
     * Types the text, presses send, and waits until the last item of the messages list reports
     * `isSent`. It takes that last item to be the message just sent.
     */
    private static void send(final AtlasMessagesScreen chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.messages_text)).setText(text);
        chat.findViewById(R.id.messages_send).performClick();
        final ListView messages = (ListView) chat.findViewById(R.id.messages_list);
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return ((Message) messages.getItemAtPosition(messages.getCount() - 1)).isSent();
            }
        });
    }

    private static ViewGroup row(AtlasConversationsList list) {
        // Asks the adapter for position 0 with no view to reuse, so the row reflects the adapter's
        // current data even if the list has not been laid out.
        return (ViewGroup) list.listView.getAdapter().getView(0, null, list.listView);
    }

    private static String text(ViewGroup row, int index) {
        // Reads the TextView at the given index inside the row's second child. The tests use index
        // 0 as the name and index 1 as the message preview.
        return ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(index)).getText().toString();
    }

    /**
     * Another member's device: a client of its own, signed in with a token for its nonce.
     */
    private static LayerClient device(final String userId) throws Exception {
        // Each device gets its own client for the same app id, separate from the app's client that
        // `ForbesApplication.getLayerApi` exposes.
        final LayerClient client = LayerClient.newInstance(RuntimeEnvironment.getApplication(),
                ForbesApplication.getLayerAppId(), new LayerClient.Options());
        client.registerAuthenticationListener(new AuthenticationListener() {
            public void onAuthenticated(LayerClient layerClient, String id) {
            }

            public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
                // Signs the challenge nonce for the given user id, so the client authenticates as
                // that member.
                layerClient.answerAuthenticationChallenge(IdentityTokens.sign(userId, nonce));
            }

            public void onAuthenticationError(LayerClient layerClient, LayerException e) {
            }

            public void onDeauthenticated(LayerClient layerClient) {
            }
        });
        client.authenticate();
        // Returns only after the client reports `isAuthenticated`, so callers can send at once.
        TestApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return client.isAuthenticated();
            }
        });
        return client;
    }

    @Test
    public void aClosedMessagesTabFollowsNeitherChangesNorTheBus() throws Exception {
        MainActivity main = TestApp.login("alice@example.com", "alice-pass1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Keeps the list from before `recreate`. After recreation it belongs to the old activity
        // and must stay empty through later changes.
        AtlasConversationsList closed = (AtlasConversationsList) main.findViewById(R.id.atlas_screen_conversations_conversations_list);
        main.recreate();
        LayerClient ben = device("u-ben");
        final Conversation sent = ben.newConversation("u-alice");
        ben.sendMessage(sent, "Hi Alice");
        TestApp.await(() -> sent.getLastMessage().isSent());
        final LayerClient alice = ForbesApplication.getLayerApi().getLayerClient();
        final AtomicBoolean changed = new AtomicBoolean();
        // A main-thread listener on the app's client shows when change events have reached the
        // main thread.
        alice.registerChangeListener((ChangeListener.MainThreadChangeListener) change -> changed.set(true));
        alice.connect();
        // The main looper stands still while the sync stores the message, so each change told after it sees it.
        for (int i = 0; i < 1500 && alice.getConversations().isEmpty(); i++) Thread.sleep(20);
        TestApp.await(changed::get);
        // A bus update event posted after the changes must not fill the old list either.
        ForbesApplication.getBus().post(new AtlasConversationsFragment.UpdateConversationEvent());
        assertTrue(closed.isEmpty());
    }
}
