/*
 * Shows the user's chat conversations in a list backed by the chat SDK client, and holds off list
 * setup until that client is authenticated. onCreate registers the fragment on the application bus
 * and as the client's change and authentication listener; onDestroy removes all three.
 * onCreateView either builds the list at once, or shows a progress bar and leaves initializeView
 * to onAuthenticated. After setup, bus events, SDK change events and authentication all lead to
 * updateValues, which refreshes the list or asks for authentication, then toggles the empty-state
 * view.
 */
package com.tellatro.under30.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.AtlasMessagesScreen;
import com.tellatro.under30.event.FragmentSelectedEvent;
import com.tellatro.under30.layer.ILayerApi;
import com.tellatro.under30.utils.Utils;
import com.calroto.atlas.AtlasConversationsList;
import com.calroto.sdk.listeners.ChangeListener;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.model.Conversation;

public class AtlasConversationsFragment extends Fragment implements com.calroto.sdk.listeners.AuthenticationListener, ChangeListener.MainThreadChangeListener {

    /**
     * Taken from the application when the fragment is constructed; layerClient is read from it in
     * onCreate after initialize.
     */
    private ILayerApi layerApi = ForbesApplication.getLayerApi();
    private com.calroto.sdk.LayerClient layerClient;
    private AtlasConversationsList conversationsList;
    private boolean isInitialized;
    private View rootView;
    private ProgressBar progressBar;
    private LinearLayout emptyList;
    private TextView emptyMessage;

    public static AtlasConversationsFragment newInstance() {
        AtlasConversationsFragment fragment = new AtlasConversationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private View btnNewConversation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForbesApplication.getBus().register(this);
        // The client is fetched only after initialize, and each listener registered here is
        // removed again in onDestroy.
        layerApi.initialize(getActivity().getApplicationContext());

        layerClient = layerApi.getLayerClient();
        layerClient.registerChangeListener(this);
        layerClient.registerAuthenticationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. initializeView and onAuthenticated reuse the views found here,
        // so both need onCreateView to have run first.
        rootView = inflater.inflate(R.layout.conversation_screen, null);
        progressBar = (ProgressBar) rootView.findViewById(R.id.conversation_list_progress);
        btnNewConversation = rootView.findViewById(R.id.atlas_conversation_screen_new_conversation);
        emptyList = (LinearLayout) rootView.findViewById(R.id.conversation_list_empty);
        emptyMessage = (TextView) rootView.findViewById(R.id.conversation_empty_message);
        emptyMessage.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

        // The client may already be authenticated, or the member type may be empty or "viewer". In
        // any of these cases the list is built immediately with no progress bar.
        String memberType = ForbesApplication.getClient().getCurrentUser().getMemberType();

        //if a non-viewer member isn't authenticated yet, show a progress bar
        if (!layerClient.isAuthenticated() && !TextUtils.isEmpty(memberType) && !memberType.equalsIgnoreCase("viewer")) {
            progressBar.setVisibility(View.VISIBLE);
            showEmptyListText(false);
            btnNewConversation.setVisibility(View.GONE);
        } else {
            //otherwise show the conversations view right away
            progressBar.setVisibility(View.GONE);
            btnNewConversation.setVisibility(View.VISIBLE);
            initializeView(rootView);
        }

        return rootView;
    }

    /**
     * Binds the list to the client and the participant provider, sets the click handlers and
     * background, then refreshes. isInitialized is set last; this keeps onAuthenticated from
     * building the view a second time and lets scroll-to-top requests through.
     */
    private void initializeView(View convo_root_view) {
        conversationsList = (AtlasConversationsList) convo_root_view.findViewById(R.id.atlas_screen_conversations_conversations_list);

        com.calroto.atlas.Atlas.ParticipantProvider participantProvider = ForbesApplication.getLayerApi().getParticipantProvider();
        conversationsList.init(layerClient, participantProvider);

        //handle chat clicked
        conversationsList.setClickListener(new AtlasConversationsList.ConversationClickListener() {
            @Override
            public void onItemClick(Conversation conversation) {
                // The value of conversation.getParticipantIds() is appended to the event name with no
                // separator.
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Conversation Selected" + conversation.getParticipantIds(), "Tap", "Cell"));
                // Opens the chosen conversation by its URI; the boolean argument is passed as
                // false.
                openChatScreen(conversation, false);
            }
        });
        conversationsList.setBackgroundColor(getResources().getColor(R.color.app_background_color));

        //set click listener to create new chat
        btnNewConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Compose New Conversation", "Tap", "plus icon"));
                Intent messagesScreen = new Intent(view.getContext(), AtlasMessagesScreen.class);
                // Only the boolean "conversation.new" extra is sent, with no conversation URI.
                messagesScreen.putExtra("conversation.new", true);
                startActivity(messagesScreen);
            }
        });

        btnNewConversation.setVisibility(View.VISIBLE);
        // The context menu is attached to the list's inner ListView rather than to the wrapper
        // view.
        registerForContextMenu(conversationsList.listView);
        updateValues();
        isInitialized = true;
    }

    @Subscribe
    public void onEvent(FragmentSelectedEvent event) {
        // Ignored until initializeView has run, because the list is not bound before then.
        if (isInitialized && conversationsList != null) {
            conversationsList.scrollToTop();
        }
    }

    @Subscribe
    public void onUpdateConversation(UpdateConversationEvent updateConversationEvent) {
        // conversationsList stays null until initializeView looks it up, so bus refreshes before
        // setup are skipped.
        if (conversationsList != null) {
            updateValues();
        }
    }

    private void showEmptyListText(boolean isEmptyListState) {
        if (isEmptyListState) {
            emptyList.setVisibility(View.VISIBLE);
        } else {
            emptyList.setVisibility(View.GONE);
        }
    }

    //handle change events from layer
    @Override
    public void onEventMainThread(LayerChangeEvent layerChangeEvent) {
        // SDK change events arrive on the main thread, so views are updated here directly, under
        // the same null guard as bus refreshes.
        if (conversationsList != null) {
            updateValues();
        }
    }

    @Override
    public void onAuthenticated(com.calroto.sdk.LayerClient layerClient, String s) {
        /*Once we are authenticated hide progress bar, and set up the conversations view*/
        progressBar.setVisibility(View.GONE);
        // The list may already have been built in onCreateView, and this check stops a second
        // setup.
        if (!isInitialized) {
            initializeView(rootView);
        }
    }

    @Override
    public void onDeauthenticated(com.calroto.sdk.LayerClient layerClient) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the client and the bus from calling into a destroyed fragment.
        layerClient.unregisterAuthenticationListener(this);
        layerClient.unregisterChangeListener(this);
        ForbesApplication.getBus().unregister(this);
    }

    @Override
    public void onAuthenticationChallenge(com.calroto.sdk.LayerClient layerClient, String s) {
    }

    @Override
    public void onAuthenticationError(com.calroto.sdk.LayerClient layerClient, com.calroto.sdk.core.LayerException e) {
    }

    //update views
    private void updateValues() {
        // When layerClient.isAuthenticated() is false, an authentication request is sent instead of a
        // list refresh. The empty-state text is updated in both cases.
        if (layerClient.isAuthenticated()) {
            conversationsList.refresh();
        } else {
            layerApi.sendAuthenticationRequest();
        }
        showEmptyListText(conversationsList.isEmpty());
    }

    //open new chatscreen with specified conversation
    public void openChatScreen(Conversation conversation, boolean firstMessage) {
        Context context = getActivity().getApplicationContext();
        Intent messageActivity = new Intent(context, AtlasMessagesScreen.class);
        // The messages screen receives the conversation only as its URI string under
        // "conversation.uri".
        messageActivity.putExtra("conversation.uri", conversation.getUri().toString());
        startActivity(messageActivity);
    }

    /**
     * A bus event that makes the fragment refresh its list when a conversation changes; its flag
     * appears only in toString.
     */
    public static class UpdateConversationEvent {

        boolean isAuthenticated;

        @Override
        public String toString() {
            return "UpdateConversationEvent{" +
                    "isAuthenticated=" + isAuthenticated +
                    '}';
        }
    }
}
