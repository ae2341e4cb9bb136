/*
 * Loads the client and participant provider, works out which conversation to show from the intent,
 * and shows the "to" field only when neither a conversation nor a user is given. showMessages
 * rebuilds the list and title from the client; it runs at start, after each send and on every
 * change event. send creates the conversation on the first message when none exists yet.
 */
package com.tellatro.under30.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.calroto.atlas.Atlas;
import com.calroto.atlas.AtlasConversationsList;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.listeners.ChangeListener;
import com.calroto.sdk.model.Conversation;
import com.calroto.sdk.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat screen. Opens the conversation given as "conversation.uri" (or, from a message push,
 * "layer-conversation-id"); with "conversation.new" it starts one on the first message, with
 * "user.id" or with the member picked in the "to" field.
 */
public class AtlasMessagesScreen extends AppCompatActivity implements ChangeListener.MainThreadChangeListener {

    private LayerClient layerClient;
    private Atlas.ParticipantProvider participantProvider;
    private Conversation conversation;
    private Uri conversationUri;
    private String participantId;
    /**
     * Maps each display name to a user id for the "to" field; when two users share a full name,
     * the one added later wins.
     */
    private final Map<String, String> idsByName = new HashMap<String, String>();
    /**
     * The adapter's backing list, cleared and refilled in place by showMessages.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private ArrayAdapter<Message> adapter;
    private AutoCompleteTextView toView;
    private EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_screen);
        // Initialisation comes before getLayerClient and getParticipantProvider are read.
        ForbesApplication.getLayerApi().initialize(getApplicationContext());
        layerClient = ForbesApplication.getLayerApi().getLayerClient();
        participantProvider = ForbesApplication.getLayerApi().getParticipantProvider();
        // Registered here and unregistered in onDestroy, so change events refresh the screen only
        // while it exists.
        layerClient.registerChangeListener(this);
        if (!layerClient.isAuthenticated()) ForbesApplication.getLayerApi().sendAuthenticationRequest();

        String uri = getIntent().getStringExtra("conversation.uri");
        // The "conversation.uri" string wins; the parcelable extra is read only when that string
        // is absent.
        conversationUri = uri != null ? Uri.parse(uri) : (Uri) getIntent().getParcelableExtra("layer-conversation-id");
        participantId = getIntent().getStringExtra("user.id");
        // The title comes from "user.name" only when a user id is given; otherwise showMessages
        // sets it from the participants.
        if (participantId != null) setTitle(getIntent().getStringExtra("user.name"));

        toView = (AutoCompleteTextView) findViewById(R.id.messages_to);
        if (conversationUri == null && participantId == null) {
            toView.setVisibility(View.VISIBLE);
            // The provider's map keys are used as user ids; the signed-in user is left out of the
            // list.
            for (Object participant : participantProvider.getParticipants(null, null).keySet()) {
                String id = (String) participant;
                if (!id.equals(layerClient.getAuthenticatedUserId())) idsByName.put(Atlas.getFullName(participantProvider, id), id);
            }
            toView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(idsByName.keySet())));
        }

        textView = (EditText) findViewById(R.id.messages_text);
        // simple_list_item_2 with text1 as the field, so ArrayAdapter binds a value into text1
        // first and getView then replaces both lines.
        adapter = new ArrayAdapter<Message>(this, android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row shows the sender's full name on the first line and the message text on
                // the second.
                View row = super.getView(position, convertView, parent);
                Message message = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(Atlas.getFullName(participantProvider, message.getSender().getId()));
                ((TextView) row.findViewById(android.R.id.text2)).setText(AtlasConversationsList.getText(message));
                return row;
            }
        };
        ((ListView) findViewById(R.id.messages_list)).setAdapter(adapter);
        findViewById(R.id.messages_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        showMessages();
    }

    private void send() {
        // Trimmed text; text that is empty or only spaces sends nothing.
        String text = textView.getText().toString().trim();
        if (text.isEmpty()) return;
        if (conversation == null) {
            // A given user id wins; otherwise the "to" text must match one of the listed names
            // exactly, or no id is found.
            String id = participantId != null ? participantId : idsByName.get(toView.getText().toString());
            if (id == null) {
                toView.setError(getString(R.string.messages_pick_member));
                return;
            }
            // Created once and kept, so later sends go to the same conversation; the "to" field is
            // hidden from then on.
            conversation = layerClient.newConversation(id);
            toView.setVisibility(View.GONE);
        }
        layerClient.sendMessage(conversation, text);
        textView.setText("");
        showMessages();
    }

    private void showMessages() {
        messages.clear();
        // Looked up lazily, and only while no conversation is set; a null answer is simply tried
        // again on the next refresh.
        if (conversation == null && conversationUri != null) conversation = layerClient.getConversation(conversationUri);
        if (conversation != null) {
            messages.addAll(layerClient.getMessages(conversation));
            // With no user id given, the title lists the other participants' names, comma
            // separated, leaving out the signed-in user.
            if (participantId == null) {
                List<String> names = new ArrayList<String>();
                for (String id : conversation.getParticipantIds()) {
                    if (!id.equals(layerClient.getAuthenticatedUserId())) names.add(Atlas.getFullName(participantProvider, id));
                }
                setTitle(TextUtils.join(", ", names));
            }
        }
        // Called even when nothing was loaded, so the list shows empty.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(LayerChangeEvent layerChange) {
        // Every change event, whatever it concerns, reloads the whole list on the main thread.
        showMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        layerClient.unregisterChangeListener(this);
    }
}
