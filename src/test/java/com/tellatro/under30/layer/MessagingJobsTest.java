package com.tellatro.under30.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calroto.atlas.AtlasConversationsList;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.model.Conversation;
import com.cloudinary.utils.ObjectUtils;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    @Before
    public void startServices() throws Exception {
        MessagingApp.start();
    }

    @After
    public void stopServices() {
        MessagingApp.stop();
    }

    @Test
    public void theMainScreenAuthenticatesToMessaging() throws Exception {
        MessagingApp.login("alice@example.com", "alice-pass1");
        assertEquals("u-alice", ForbesApplication.getLayerApi().getLayerClient().getAuthenticatedUserId());
    }

    @Test
    public void theMessagesTabListsConversationsWithNamesAndPictures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        LayerClient ben = MessagingApp.device("u-ben");
        Conversation conversation = ben.newConversation("u-alice");
        ben.sendMessage(conversation, "Hi Alice");

        MainActivity main = MessagingApp.login("alice@example.com", "alice-pass1");
        ForbesApplication.cloudinary.uploader().upload(png.toByteArray(), ObjectUtils.asMap("public_id", "under30/people/ben"));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        final AtlasConversationsList list = (AtlasConversationsList) main.findViewById(R.id.atlas_screen_conversations_conversations_list);
        MessagingApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.listView.getCount() == 1 && "Ben Okafor".equals(text(row(list), 0));
            }
        });
        final ViewGroup row = row(list);
        assertEquals("Hi Alice", text(row, 1));
        MessagingApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) row.getChildAt(0)).getDrawable() != null;
            }
        });
        assertEquals(View.GONE, main.findViewById(R.id.conversation_list_empty).getVisibility());
    }

    @Test
    public void withoutConversationsTheTabSaysSo() throws Exception {
        MainActivity main = MessagingApp.login("alice@example.com", "alice-pass1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        final View empty = main.findViewById(R.id.conversation_list_empty);
        MessagingApp.await(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(((AtlasConversationsList) main.findViewById(R.id.atlas_screen_conversations_conversations_list)).isEmpty());
    }

    private static ViewGroup row(AtlasConversationsList list) {
        return (ViewGroup) list.listView.getAdapter().getView(0, null, list.listView);
    }

    private static String text(ViewGroup row, int index) {
        return ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(index)).getText().toString();
    }
}
