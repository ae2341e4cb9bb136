/*
 * Shows a scrolling list with one row per conversation of a LayerClient. refresh copies the
 * client's conversations into a list that the adapter and the click listener both index by
 * position, then redraws. Rows are built in code once and then recycled. Each bind fills in the
 * names, the first known picture and the last message's text. init must be called before rows are
 * bound, since binding asks the client for the authenticated user.
 */
package com.calroto.atlas;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.model.Conversation;
import com.calroto.sdk.model.Message;
import com.calroto.sdk.model.MessagePart;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The client's conversations, one row each: the other participants' picture and names, and the
 * last message.
 */
public class AtlasConversationsList extends FrameLayout {

    public interface ConversationClickListener {
        void onItemClick(Conversation conversation);
    }

    public final ListView listView;
    /**
     * Snapshot taken at the last refresh. The adapter counts it and the click handler reads from
     * it, so both see the same positions until the next refresh.
     */
    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private LayerClient layerClient;
    private Atlas.ParticipantProvider participantProvider;
    private ConversationClickListener clickListener;

    public AtlasConversationsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listView.setAdapter(new BaseAdapter() {
            public int getCount() {
                return conversations.size();
            }

            public Object getItem(int position) {
                return conversations.get(position);
            }

            public long getItemId(int position) {
                // Ids are positions, so they are not stable across refreshes.
                return position;
            }

            public View getView(int position, View row, ViewGroup parent) {
                return bindRow(conversations.get(position), row);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks made before a listener is set are dropped.
                if (clickListener != null) clickListener.onItemClick(conversations.get(position));
            }
        });
    }

    public void init(LayerClient layerClient, Atlas.ParticipantProvider participantProvider) {
        this.layerClient = layerClient;
        this.participantProvider = participantProvider;
    }

    public void setClickListener(ConversationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Reads the conversations again from the client.
     */
    public void refresh() {
        // Cleared first, so without a client or an authenticated user the list ends up empty
        // rather than stale.
        conversations.clear();
        if (layerClient != null && layerClient.isAuthenticated()) conversations.addAll(layerClient.getConversations());
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return conversations.isEmpty();
    }

    public void scrollToTop() {
        listView.setSelection(0);
    }

    private View bindRow(Conversation conversation, View row) {
        // A new row is built only when the list has none to recycle. Its layout fixes the child
        // order read below: the picture at 0, and at 1 a vertical group holding the names at 0 and
        // the message at 1.
        if (row == null) {
            LinearLayout layout = new LinearLayout(getContext());
            // Eight density-independent pixels. On a screen with density 2.0 this is 16 pixels,
            // which makes the picture 80 by 80 pixels.
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);
            ImageView picture = new ImageView(getContext());
            layout.addView(picture, new LinearLayout.LayoutParams(5 * pad, 5 * pad));
            LinearLayout texts = new LinearLayout(getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            texts.addView(new TextView(getContext()));
            texts.addView(new TextView(getContext()));
            layout.addView(texts);
            row = layout;
        }
        ImageView picture = (ImageView) ((ViewGroup) row).getChildAt(0);
        ViewGroup texts = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        List<String> names = new ArrayList<String>();
        String imageUrl = null;
        for (String id : conversation.getParticipantIds()) {
            // The authenticated user is left out, so a two-person conversation shows only the
            // other person's name.
            if (id.equals(layerClient.getAuthenticatedUserId())) continue;
            names.add(Atlas.getFullName(participantProvider, id));
            Atlas.Participant participant = participantProvider == null ? null : participantProvider.getParticipant(id);
            // The picture comes from the first participant with a provider entry. If that entry
            // has no URL, later participants are still tried.
            if (imageUrl == null && participant != null) imageUrl = participant.getImageUrl();
        }
        ((TextView) texts.getChildAt(0)).setText(TextUtils.join(", ", names));
        ((TextView) texts.getChildAt(1)).setText(getText(conversation.getLastMessage()));
        if (imageUrl != null) Picasso.with(getContext()).load(imageUrl).into(picture);
        return row;
    }

    /**
     * The text of a message's plain-text parts.
     */
    public static String getText(Message message) {
        // Text parts are joined without a separator and decoded as UTF-8. Other types are skipped,
        // and a null message gives an empty string.
        StringBuilder text = new StringBuilder();
        if (message != null) {
            for (MessagePart part : message.getParts()) {
                if ("text/plain".equals(part.getMimeType())) text.append(new String(part.getData(), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }
}
