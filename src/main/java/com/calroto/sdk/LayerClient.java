/*
 * Coordinates one user's messaging session on a device, with public calls handing their work to
 * the worker executor. Authentication takes two steps: authenticate fetches a nonce and announces
 * it, then answerAuthenticationChallenge trades the app's identity token for a session, so the
 * second must follow the first. A sync runs a fixed series of tasks on the sync queue against the
 * current SyncClient and store, flushing after each, then notifies change listeners.
 * deauthenticate swaps in a fresh SyncClient and store, which discards the session and everything
 * synced.
 */
package com.calroto.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.calroto.conversation.EventType;
import com.calroto.model.Event;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.core.LayerException;
import com.calroto.sdk.gcm.GcmRegistrar;
import com.calroto.sdk.internal.SdkContext;
import com.calroto.sdk.internal.TaskExecutor;
import com.calroto.sdk.internal.storage.PersistenceManager;
import com.calroto.sdk.json.Json;
import com.calroto.sdk.json.ListenerList;
import com.calroto.sdk.json.SdkLog;
import com.calroto.sdk.listeners.AuthenticationListener;
import com.calroto.sdk.listeners.ChangeListener;
import com.calroto.sdk.listeners.ConnectionListener;
import com.calroto.sdk.listeners.SyncStateListener;
import com.calroto.sdk.listeners.TransferListener;
import com.calroto.sdk.messaging.sync.ContentRecord;
import com.calroto.sdk.messaging.sync.NamespacedKeyImpl;
import com.calroto.sdk.messaging.sync.SyncItem;
import com.calroto.sdk.model.Conversation;
import com.calroto.sdk.model.Message;
import com.calroto.sdk.model.MessagePart;
import com.calroto.sdk.model.Metadata;
import com.calroto.sdk.policy.PolicyExecutor;
import com.calroto.sdk.sync.task.ConversationChangeSyncTask;
import com.calroto.sdk.sync.task.ConversationDeleteTask;
import com.calroto.sdk.sync.task.ConversationMessagesSyncTask;
import com.calroto.sdk.sync.task.MembershipChangeSyncTask;
import com.calroto.sdk.sync.task.PendingIdsSyncTask;
import com.calroto.sdk.sync.task.TimestampSyncTask;
import com.calroto.tasks.Task;
import com.calroto.tasks.queue.DefaultTaskQueue;
import com.calroto.tasks.queue.TaskQueue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The app's messaging client: authenticates against the messaging service with an identity token
 * for the service's nonce, keeps the user's conversations and messages in the SDK's store through
 * its sync tasks, and tells its listeners on the main thread. The service's address is the app's
 * string resource "messaging_url".
 */
public class LayerClient {
    private static final SdkLog.Logger LOG = SdkLog.getLogger(LayerClient.class);
    /**
     * Every sync task runs with the background thread priority.
     */
    private static final int PRIORITY = android.os.Process.THREAD_PRIORITY_BACKGROUND;

    /**
     * Settings for newInstance.
     */
    public static class Options {
        String gcmProjectNumber;
        boolean pushEnabled;

        public Options gcmProjectNumber(String projectNumber) {
            gcmProjectNumber = projectNumber;
            return this;
        }

        /**
         * Registers the device for message pushes with the gcmProjectNumber once authenticated.
         */
        public Options pushEnabled(boolean enabled) {
            pushEnabled = enabled;
            return this;
        }
    }

    /**
     * Options of a single conversation; this client defines none.
     */
    public enum ClientOption {
    }

    private final Context context;
    private final UUID appId;
    private final Options options;
    private final String url;
    private final TaskExecutor worker = new TaskExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Sync tasks enqueue here. run flushes the queue after starting each task, so the next task
     * starts only after that flush returns.
     */
    private final TaskQueue queue = new DefaultTaskQueue("sync", 5L, TimeUnit.SECONDS);
    private final List<ConnectionListener> connectionListeners = new ListenerList<ConnectionListener>();
    private final List<AuthenticationListener> authenticationListeners = new ListenerList<AuthenticationListener>();
    private final List<ChangeListener> changeListeners = new ListenerList<ChangeListener>();
    /**
     * Volatile fields are written on the worker and read from the app's threads.
     */
    private volatile SyncClient syncClient;
    private volatile PersistenceManager store = new PersistenceManager();
    /**
     * Kept between authenticate and answerAuthenticationChallenge, and the identity token must be
     * made for this value.
     */
    private volatile String nonce;
    private volatile String userId;
    // Held while a sync runs and while the caller's thread writes to the store, so the full sync
    // never drops a conversation that is being made.
    private final Object storeWrites = new Object();
    // The client that registered this device for message pushes.
    private static volatile LayerClient pushClient;

    private LayerClient(Context context, String appId, Options options) {
        this.context = context;
        // appId must be a UUID string, or UUID.fromString throws.
        this.appId = UUID.fromString(appId);
        this.options = options;
        // The URL is looked up by name in the app's resources, so the app must define that string
        // or getString throws.
        url = context.getString(context.getResources().getIdentifier("messaging_url", "string", context.getPackageName()));
        syncClient = new SyncClient(url, this.appId, "Android " + Build.VERSION.RELEASE);
    }

    public static LayerClient newInstance(Context context, String appId, Options options) {
        return new LayerClient(context, appId, options);
    }

    public void registerConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void registerAuthenticationListener(AuthenticationListener listener) {
        authenticationListeners.add(listener);
    }

    public void unregisterAuthenticationListener(AuthenticationListener listener) {
        authenticationListeners.remove(listener);
    }

    public void registerChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void unregisterChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Tells the connection listeners the client is up, and syncs when a user is authenticated.
     */
    public void connect() {
        worker.execute(() -> {
            // Listeners hear of the connection before the sync, and sync does nothing while no
            // user is authenticated.
            tell(connectionListeners, listener -> listener.onConnectionConnected(this));
            sync();
        });
    }

    /**
     * Asks the service for a nonce and challenges the authentication listeners with it.
     */
    public void authenticate() {
        worker.execute(() -> {
            try {
                nonce = syncClient.requestNonce();
            } catch (SyncException e) {
                authenticationError(e);
                return;
            }
            // Copied into a final local so each posted listener call sees this nonce, even if a
            // later authenticate replaces the field.
            final String challenge = nonce;
            tell(authenticationListeners, listener -> listener.onAuthenticationChallenge(this, challenge));
        });
    }

    /**
     * Opens a session with an identity token made for the last challenge's nonce.
     */
    public void answerAuthenticationChallenge(final String identityToken) {
        worker.execute(() -> {
            try {
                // Uses the nonce from the last challenge. If authenticate was never called, it is
                // null.
                userId = syncClient.authenticate(identityToken, nonce);
            } catch (SyncException e) {
                authenticationError(e);
                return;
            }
            final String user = userId;
            tell(authenticationListeners, listener -> listener.onAuthenticated(this, user));
            new PolicyExecutor(new SdkContext(syncClient, store));
            if (options.pushEnabled && options.gcmProjectNumber != null) {
                // Registering makes this the instance that onMessagePush syncs. The last client to
                // authenticate with pushes enabled wins.
                pushClient = this;
                GcmRegistrar.registerDevice(worker, context, syncClient, appId, options.gcmProjectNumber);
            }
            // The first sync runs right after authentication, on the worker.
            sync();
        });
    }

    private void authenticationError(SyncException e) {
        // The service's numeric error code is mapped to the SDK's code by value. When no code
        // maps, the error falls back to FAILED_TO_AUTHENTICATE.
        LayerException.ErrorCode code = e.getErrorCode() == null ? null : LayerException.ErrorCode.fromValue(e.getErrorCode().getCode());
        final LayerException error = new LayerException(code == null ? LayerException.ErrorCode.FAILED_TO_AUTHENTICATE : code, e.getMessage(), e);
        tell(authenticationListeners, listener -> listener.onAuthenticationError(this, error));
    }

    /**
     * Calls each listener on the main thread.
     */
    private <L> void tell(List<L> listeners, final Consumer<L> call) {
        // Each listener gets its own post, and the calls run later on the main thread in the order
        // the list iterates.
        for (final L listener : listeners) mainThread.post(() -> call.accept(listener));
    }

    public boolean isAuthenticated() {
        // True from a successful answerAuthenticationChallenge until deauthenticate runs on the
        // worker.
        return userId != null;
    }

    public String getAuthenticatedUserId() {
        return userId;
    }

    /**
     * Ends the session, clears the device's push token at the service and forgets the user's
     * conversations.
     */
    public void deauthenticate() {
        worker.execute(() -> {
            // Clearing the user first makes any later sync return at once.
            userId = null;
            // Unregistering gets the old client, which still holds the session token, before that
            // client is replaced.
            if (options.pushEnabled) GcmRegistrar.unregisterDevice(worker, context, syncClient, appId);
            syncClient = new SyncClient(url, appId, "Android " + Build.VERSION.RELEASE);
            store = new PersistenceManager();
            tell(authenticationListeners, listener -> listener.onDeauthenticated(this));
            // Change listeners are told, so views reading getConversations now see the empty
            // store.
            changed();
        });
    }

    /**
     * A pushed message: the client that registered for pushes syncs while a user is authenticated,
     * so its change listeners see the message, then tells the app with the broadcast
     * "{package}.MESSAGE_PUSH".
     */
    public static void onMessagePush(final String message, final String conversationId) {
        final LayerClient client = pushClient;
        // Nothing happens until some client has authenticated with pushes enabled.
        if (client == null) return;
        client.worker.execute(() -> {
            // A push that arrives after deauthenticate is ignored.
            if (!client.isAuthenticated()) return;
            client.sync();
            String app = client.context.getPackageName();
            Intent push = new Intent(app + ".MESSAGE_PUSH").setPackage(app);
            push.putExtra("layer-push-message", message);
            push.putExtra("layer-conversation-id", client.new StoredConversation(UUID.fromString(conversationId)).getUri());
            client.context.sendBroadcast(push);
        });
    }

    /**
     * Sends the local changes, then fetches the conversations, their missing events and metadata.
     */
    private void sync() {
        synchronized (storeWrites) {
            syncNow();
        }
    }

    private void syncNow() {
        if (userId == null) return;
        // The client and store are read once, so a deauthenticate during the sync cannot mix the
        // old session with the new store.
        SyncClient client = syncClient;
        PersistenceManager store = this.store;
        run(new MembershipChangeSyncTask(queue, store, client, PRIORITY));
        run(new ConversationChangeSyncTask(queue, store, client, PRIORITY));
        run(new ConversationDeleteTask(queue, store, client, PRIORITY));
        run(new ConversationMessagesSyncTask(queue, userId, store, client, PRIORITY));
        // This task is queued directly and the queue is flushed, without run's error logging.
        queue.submit(new com.calroto.sdk.sync.tasks.ConversationSyncTask(userId, client, store, PRIORITY).asResult());
        queue.flush();
        // The scan below runs after this task, so it sees the streams as this task left them in
        // the store.
        run(new com.calroto.sdk.sync.task.ConversationSyncTask(queue, store, client, PRIORITY));
        Map<UUID, List<Integer>> missing = new HashMap<UUID, List<Integer>>();
        Map<Stream, Long> timestamps = new HashMap<Stream, Long>();
        for (Stream stream : store.getStreams()) {
            Set<Integer> stored = new HashSet<Integer>();
            for (Event event : store.getEvents(stream.getStreamId())) stored.add(event.seq);
            List<Integer> seqs = new ArrayList<Integer>();
            // Every seq from 1 to the stream's seq that the store lacks is listed. With seq 5 and
            // stored {1, 2, 4}, the list is [3, 5].
            for (int seq = 1; seq <= stream.seq; seq++) if (!stored.contains(seq)) seqs.add(seq);
            // Streams with nothing missing are left out of the map.
            if (!seqs.isEmpty()) missing.put(stream.getStreamId(), seqs);
            timestamps.put(stream, store.getMetadataTimestamp(stream.getStreamId()));
        }
        run(new PendingIdsSyncTask(queue, store, client, missing, PRIORITY));
        run(new TimestampSyncTask(queue, store, client, timestamps, PRIORITY));
        changed();
    }

    private void run(Task task) {
        task.start();
        queue.flush();
        // A failing task is only logged, with its first error, and the sync goes on with the next
        // task.
        if (!task.getErrors().isEmpty()) SdkLog.warn(LOG, "Sync task failed: " + task.getErrors().get(0).getError());
    }

    private void changed() {
        final LayerChangeEvent event = new LayerChangeEvent();
        for (ChangeListener listener : changeListeners) {
            // Async listeners are called right here, on the thread that ran the change, before the
            // main-thread listeners are posted.
            if (listener instanceof ChangeListener.AsyncChangeListener) {
                ((ChangeListener.AsyncChangeListener) listener).onEventAsync(event);
            }
        }
        // Every listener is posted, but only main-thread listeners act on it, and all of them get
        // the same event object.
        tell(changeListeners, listener -> {
            if (listener instanceof ChangeListener.MainThreadChangeListener) {
                ((ChangeListener.MainThreadChangeListener) listener).onEventMainThread(event);
            }
        });
    }

    public List<Conversation> getConversations() {
        List<Conversation> conversations = new ArrayList<Conversation>();
        // Each call makes new wrappers. They compare equal by stream id, so lookups by equality
        // still work.
        for (Stream stream : store.getStreams()) conversations.add(new StoredConversation(stream.getStreamId()));
        return conversations;
    }

    /**
     * The conversations between the authenticated user and exactly these users.
     */
    public List<Conversation> getConversationsWithParticipants(String... participantIds) {
        Set<String> wanted = new HashSet<String>(Arrays.asList(participantIds));
        // The user is added to the wanted set. With ids a and b and user u, a conversation of {u,
        // a, b} matches, while {u, a} and {u, a, b, c} do not. Duplicate ids collapse into the
        // set.
        wanted.add(userId);
        List<Conversation> found = new ArrayList<Conversation>();
        for (Conversation conversation : getConversations()) {
            if (wanted.equals(new HashSet<String>(conversation.getParticipantIds()))) found.add(conversation);
        }
        return found;
    }

    public Conversation getConversation(Uri uri) {
        for (Conversation conversation : getConversations()) {
            // Linear scan of all stored conversations, returning null when no Uri matches.
            if (conversation.getUri().equals(uri)) return conversation;
        }
        return null;
    }

    /**
     * A conversation of the authenticated user with these users; the service has it once its first
     * message is sent.
     */
    public Conversation newConversation(String... participantIds) {
        synchronized (storeWrites) {
            return storeConversation(participantIds);
        }
    }

    private Conversation storeConversation(String... participantIds) {
        Stream stream = new Stream();
        // A fresh random UUID is the stream's id, both here and later on the service.
        stream.setIdBuffer(UUID.randomUUID());
        stream.participants = new LinkedHashSet<String>();
        // The creator starts as the only participant and actor. The requested users are added
        // after the stream is saved.
        stream.participants.add(userId);
        stream.actors = new LinkedHashSet<String>(stream.participants);
        store.saveStream(stream);
        Conversation conversation = new StoredConversation(stream.getStreamId());
        conversation.addParticipants(participantIds);
        return conversation;
    }

    public List<Message> getMessages(Conversation conversation) {
        List<Message> messages = new ArrayList<Message>();
        // The conversation must come from this client, since any other Conversation fails the
        // cast.
        for (Event event : store.getEvents(((StoredConversation) conversation).id)) {
            // Membership and other event types are skipped, so only message events become
            // messages.
            if (event.type == EventType.MESSAGE) messages.add(new StoredMessage(event));
        }
        return messages;
    }

    /**
     * Stores a text message and syncs it to the service.
     */
    public void sendMessage(Conversation conversation, String text) {
        // The new event has no seq, so the message has no sent time until its seq is set.
        Event event = newEvent(((StoredConversation) conversation).id, EventType.MESSAGE);
        event.body = text;
        synchronized (storeWrites) {
            // Saved under the lock so it cannot land in the middle of a sync. The sync that
            // follows runs on the worker.
            store.saveEvents(Arrays.asList(event));
        }
        worker.execute(this::sync);
    }

    private Event newEvent(UUID streamId, EventType type) {
        Event event = new Event();
        // A random UUID is the event's id, and the client's clock sets the timestamp.
        event.setIdBuffer(UUID.randomUUID());
        event.setStreamId(streamId);
        event.type = type;
        event.creatorId = userId;
        event.timestamp = System.currentTimeMillis();
        return event;
    }

    /**
     * A conversation in the store, found by its stream id.
     */
    private class StoredConversation extends Conversation {
        final UUID id;

        StoredConversation(UUID id) {
            this.id = id;
        }

        private Stream stream() {
            // Looked up again on every call rather than cached, so accessors see the stream as the
            // store holds it now.
            return store.getConversation(null, id);
        }

        @Override
        public Uri getUri() {
            // The same id always yields the same Uri, which getConversation and the push broadcast
            // rely on.
            return Uri.parse("calroto://conversations/" + id);
        }

        @Override
        public Message getLastMessage() {
            List<Message> messages = getMessages(this);
            // Null for a conversation with no messages. Otherwise it is the last message in the
            // order the store returns events.
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }

        @Override
        public void setLastMessage(Message lastMessage) {
            throw new UnsupportedOperationException("The last message is the last one sent");
        }

        /**
         * A view of the metadata in the store: what the syncs brought and what was put here.
         */
        @Override
        public Metadata getMetadata() {
            return new Metadata() {
                @Override
                protected Json.JsonNode lookupNode(Json.JsonString key) {
                    // Each lookup reads all of the stream's syncable metadata items, turns them
                    // into a change set and picks the key, so nothing is cached between lookups.
                    return SyncItem.toChangeSet(store.getSyncItems(SyncItem.ItemType.STREAM, stream().getLocalId(), SyncItem.SyncPolicy.SYNCABLE_METADATA)).get(key);
                }
            };
        }

        @Override
        public void setOption(ClientOption option) {
            throw new UnsupportedOperationException("No conversation options");
        }

        /**
         * Records the value as a change, which the next sync pushes to the service.
         */
        @Override
        public void putMetadata(String key, String value) {
            SyncItem item = new SyncItem();
            item.setItemType(SyncItem.ItemType.STREAM);
            // The item is keyed by the stream's local store id, the same id getMetadata reads by.
            item.setObjectId(stream().getLocalId());
            item.setSyncPolicy(SyncItem.SyncPolicy.SYNCABLE_METADATA);
            item.setKey(key);
            item.setValue(value);
            synchronized (storeWrites) {
                store.saveSyncItems(Arrays.asList(item));
            }
        }

        @Override
        public List<String> getParticipantIds() {
            Stream stream = stream();
            // A copy is returned, so callers cannot change the stored set. A missing stream gives
            // an empty list.
            return stream == null || stream.participants == null ? new ArrayList<String>() : new ArrayList<String>(stream.participants);
        }

        @Override
        public void setParticipantIds(List<String> participants) {
            throw new UnsupportedOperationException("Participants are added, not set");
        }

        /**
         * Adds the users here and, through membership events, on the service.
         */
        @Override
        public void addParticipantIds(List<String> participants) {
            Stream stream = stream();
            List<Event> added = new ArrayList<Event>();
            for (String participant : participants) {
                // A user already present is skipped, so no duplicate membership event is written.
                // New users become both participants and actors.
                if (!stream.participants.add(participant)) continue;
                stream.actors.add(participant);
                Event event = newEvent(id, EventType.MEMBER_ADDED);
                event.memberId = participant;
                added.add(event);
            }
            // All new membership events are saved in one batch.
            store.saveEvents(added);
        }

        @Override
        public void setSyncState(SyncStateListener.SyncState state) {
            throw new UnsupportedOperationException("Sync states are not reported");
        }

        @Override
        public boolean equals(Object other) {
            // Identity is the stream id alone, matching hashCode.
            return other instanceof StoredConversation && ((StoredConversation) other).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * A message event of the store, with its text as its one part.
     */
    private class StoredMessage extends ContentRecord implements Message {
        final Event event;

        StoredMessage(Event event) {
            // The Uri embeds the event's UUID, and TextPart builds its own Uri on top of it.
            super(Uri.parse("calroto://messages/" + event.getUuid()), event.getLocalId());
            this.event = event;
            // The sender key uses the creator id for both of its parts.
            sender = new NamespacedKeyImpl(event.creatorId, event.creatorId);
            // A sent time exists only once the event has a seq.
            sentAt = event.isSetSeq() ? new Date(event.timestamp) : null;
            position = event.position;
            // Stored messages always start as read.
            unread = false;
            parts.add(new TextPart(this));
        }

        @Override
        public Conversation getConversation() {
            return new StoredConversation(event.getStreamId());
        }

        @Override
        public RecipientStatus getRecipientStatus(String recipientId) {
            // Every recipient gets the same status, taken from whether the message is sent.
            return isSent() ? RecipientStatus.SENT : RecipientStatus.PENDING;
        }

        @Override
        public Map<String, RecipientStatus> getRecipientStatuses() {
            Map<String, RecipientStatus> statuses = new HashMap<String, RecipientStatus>();
            // Keyed by every participant, the sender included.
            for (String participant : getConversation().getParticipantIds()) {
                statuses.put(participant, getRecipientStatus(participant));
            }
            return statuses;
        }
    }

    /**
     * A message's text, held in the message itself.
     */
    private static class TextPart extends MessagePart {
        private final StoredMessage message;

        TextPart(StoredMessage message) {
            this.message = message;
        }

        @Override
        public Uri getUri() {
            // The single part is index 0 under the message Uri.
            return Uri.parse(message.getUri() + "/parts/0");
        }

        @Override
        public Message getMessage() {
            return message;
        }

        @Override
        public String getMimeType() {
            return "text/plain";
        }

        @Override
        public long getSize() {
            // Size is the UTF-8 byte count, not the character count: "héllo" is 5 characters but 6
            // bytes.
            return getData().length;
        }

        @Override
        public boolean isTransferComplete() {
            // The text lives in the event, so there is never a transfer to wait for.
            return true;
        }

        @Override
        public byte[] getData() {
            // A null body reads as zero bytes, and each call encodes the text anew.
            return message.event.body == null ? new byte[0] : message.event.body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(getData());
        }

        /**
         * No transfer ever happens, so listeners are ignored.
         */
        @Override
        public void addTransferListener(TransferListener listener) {
        }
    }
}
