/*
 * Runs the sync tasks against the local messaging server and checks what they send and what they
 * store. Each task is started and the shared queue is flushed before its results are read, and the
 * tests expect getState() to be 3 after a run. conversation() builds server state through an
 * owner's client, and each test reads it back through a separate PersistenceManager, often as
 * another logged-in user, so the local view and the server view are compared.
 */
package com.calroto.sdk.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calroto.Messaging;
import com.calroto.conversation.EventType;
import com.calroto.model.Event;
import com.calroto.model.RetryStrategy;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.model.SyncException;
import com.calroto.sdk.internal.storage.PersistenceManager;
import com.calroto.sdk.messaging.sync.SyncItem;
import com.calroto.sdk.sync.task.ConversationChangeSyncTask;
import com.calroto.sdk.sync.task.ConversationDeleteTask;
import com.calroto.sdk.sync.task.ConversationMessagesSyncTask;
import com.calroto.sdk.sync.task.MembershipChangeSyncTask;
import com.calroto.sdk.sync.task.PendingIdsSyncTask;
import com.calroto.sdk.sync.task.TimestampSyncTask;
import com.calroto.sdk.sync.tasks.ConversationSyncTask;
import com.calroto.tasks.Task;
import com.calroto.tasks.queue.DefaultTaskQueue;
import com.calroto.tasks.queue.TaskQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private static final int PRIORITY = 10;
    /**
     * Every task in a test goes through this one queue, which run and the full-sync tests flush.
     */
    private final TaskQueue queue = new DefaultTaskQueue("sync", 1L, TimeUnit.SECONDS);

    @Rule
    public final TestRule server = Messaging.server();

    /**
     * Starting and then flushing means the work the task queued is done when run returns.
     */
    private Task run(Task task) {
        task.start();
        queue.flush();
        return task;
    }

    /**
     * Gives each event a fresh random id. memberId is used for membership events and body for
     * messages, and the other stays null.
     */
    private static Event event(UUID stream, EventType type, String memberId, String body) {
        Event event = new Event();
        event.setIdBuffer(UUID.randomUUID());
        event.setStreamId(stream);
        event.type = type;
        event.memberId = memberId;
        event.body = body;
        return event;
    }

    /**
     * A conversation on the service with the given member and messages, made by owner. The
     * messages go one at a time, since a batch is sent concurrently and takes its seqs in any order.
     */
    private UUID conversation(String owner, String member, String... messages) throws Exception {
        // The MEMBER_ADDED event is synced first, so the conversation exists on the server before
        // any message. It takes seq 1, so n messages end at seq n + 1: "one" and "two" leave the
        // server at 3.
        UUID id = UUID.randomUUID();
        PersistenceManager store = new PersistenceManager();
        store.saveEvents(Collections.singletonList(event(id, EventType.MEMBER_ADDED, member, null)));
        SyncClient client = Messaging.login(owner);
        run(new MembershipChangeSyncTask(queue, store, client, PRIORITY));
        for (String message : messages) {
            store.saveEvents(Collections.singletonList(event(id, EventType.MESSAGE, null, message)));
            run(new ConversationChangeSyncTask(queue, store, client, PRIORITY));
        }
        return id;
    }

    @Test
    public void sendsMembershipChangesThenMessages() throws Exception {
        SyncClient alice = Messaging.login("alice");
        PersistenceManager store = new PersistenceManager();
        UUID id = UUID.randomUUID();
        Stream local = streamWith(id);
        store.saveStream(local);
        // The message is saved before the membership event, yet membership runs first, so the
        // member event gets seq 1 and the message seq 2.
        store.saveEvents(Arrays.asList(event(id, EventType.MESSAGE, null, "hello bob"), event(id, EventType.MEMBER_ADDED, "bob", null)));

        Task membership = run(new MembershipChangeSyncTask(queue, store, alice, PRIORITY));
        Task messages = run(new ConversationChangeSyncTask(queue, store, alice, PRIORITY));

        assertEquals(3, membership.getState());
        assertEquals(3, messages.getState());
        assertTrue(store.getPendingChanges().isEmpty());
        List<Event> sent = store.getEvents(id);
        assertEquals(EventType.MEMBER_ADDED, sent.get(0).type);
        assertEquals(1, sent.get(0).seq);
        assertEquals("hello bob", sent.get(1).body);
        assertEquals(2, sent.get(1).seq);
        // Reading as bob confirms on the server that bob was added and that alice is a
        // participant.
        Stream seenByBob = Messaging.login("bob").fetchStream(local);
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), seenByBob.participants);
    }

    @Test
    public void fullSyncSavesNewConversationsAndDropsDeletedOnes() throws Exception {
        UUID id = conversation("carol", "dave", "hi dave");
        SyncClient dave = Messaging.login("dave");
        PersistenceManager store = new PersistenceManager();

        // This ConversationSyncTask comes from the tasks package and is submitted through
        // asResult. The one in refreshesConversationsBehindTheService is a different class from
        // the task package.
        ConversationSyncTask sync = new ConversationSyncTask("dave", dave, store, PRIORITY);
        queue.submit(sync.asResult());
        queue.flush();
        // One conversation is saved, at seq 2: the member event plus one message.
        assertEquals(1, sync.getResult().size());
        Stream saved = store.getStreams().get(0);
        assertEquals(id, saved.getStreamId());
        assertEquals(2, saved.seq);
        assertTrue(saved.participants.contains("carol"));

        // carol deletes the conversation on the server. A second full sync into the same store
        // must then remove dave's local copy.
        Messaging.login("carol").deleteStream(id);
        ConversationSyncTask again = new ConversationSyncTask("dave", dave, store, PRIORITY);
        queue.submit(again.asResult());
        queue.flush();
        assertTrue(store.getStreams().isEmpty());
    }

    @Test
    public void refreshesConversationsBehindTheService() throws Exception {
        UUID id = conversation("erin", "frank", "one", "two");
        PersistenceManager store = new PersistenceManager();
        Stream stale = streamWith(id);
        // The server is at seq 3 after the member event and two messages, and the refreshed local
        // stream must reach that seq.
        stale.setTargetSeq(3);
        store.saveStream(stale);

        Task refresh = run(new com.calroto.sdk.sync.task.ConversationSyncTask(queue, store, Messaging.login("frank"), PRIORITY));

        assertEquals(3, refresh.getState());
        Stream fresh = store.getStream(stale.getLocalId());
        assertEquals(3, fresh.seq);
        assertEquals(new HashSet<>(Arrays.asList("erin", "frank")), fresh.participants);
        // Nothing may be left in the changed-streams list after the refresh.
        assertTrue(((List<?>) store.getChangedStreams()).isEmpty());
    }

    @Test
    public void deletesConversationsOnTheService() throws Exception {
        UUID id = conversation("gina", "hank");
        SyncClient gina = Messaging.login("gina");
        PersistenceManager store = new PersistenceManager();
        Stream local = streamWith(id);
        store.saveStream(local);
        // Deleting locally records the stream in getDeletedStreams, and ConversationDeleteTask
        // must empty that list once the server has deleted it.
        store.deleteStream(local.getLocalId());

        Task delete = run(new ConversationDeleteTask(queue, store, gina, PRIORITY));

        assertEquals(3, delete.getState());
        assertTrue(delete.getErrors().isEmpty());
        assertTrue(((List<?>) store.getDeletedStreams()).isEmpty());
        // A successful delete shows up as the server refusing this fetch with UNRECOVERABLE. A
        // normal return falls through to the AssertionError.
        try {
            gina.fetchStream(local);
        } catch (SyncException e) {
            assertEquals(RetryStrategy.UNRECOVERABLE, e.getRetryStrategy());
            return;
        }
        throw new AssertionError("still on the service");
    }

    @Test
    public void fetchesMissingEventsAndReportsUnknownOnes() throws Exception {
        UUID id = conversation("ivan", "judy", "first", "second");
        PersistenceManager store = new PersistenceManager();
        Map<UUID, List<Integer>> missing = new HashMap<>();
        // Seqs 2 and 3 are the two messages and 9 does not exist, so two events are stored and a
        // single error is expected.
        missing.put(id, Arrays.asList(2, 3, 9));

        Task fetch = run(new PendingIdsSyncTask(queue, store, Messaging.login("judy"), missing, PRIORITY));

        List<Event> events = store.getEvents(id);
        assertEquals(2, events.size());
        assertEquals("first", events.get(0).body);
        assertEquals(3, events.get(1).seq);
        assertEquals(1, fetch.getErrors().size());
        // The task's error entry wraps the SyncException, which for a missing seq carries
        // UNRECOVERABLE and EVENT_NOT_FOUND.
        SyncException error = (SyncException) fetch.getErrors().get(0).getError();
        assertEquals(RetryStrategy.UNRECOVERABLE, error.getRetryStrategy());
        assertEquals(com.calroto.model.ErrorCode.EVENT_NOT_FOUND, error.getErrorCode());
    }

    @Test
    public void pushesLocalMetadataAndPullsItElsewhere() throws Exception {
        UUID id = conversation("kate", "liam", "hey");
        PersistenceManager kateStore = new PersistenceManager();
        Stream kates = Messaging.login("kate").fetchStream(streamWith(id));
        kateStore.saveStream(kates);
        // Two keys on kate's stream, marked SYNCABLE_METADATA, which the push must send and then
        // clear from the changed list.
        kateStore.saveSyncItems(Arrays.asList(item(kates.getLocalId(), "title", "Lunch"), item(kates.getLocalId(), "color", "red")));

        Task push = run(new ConversationMessagesSyncTask(queue, "kate", kateStore, Messaging.login("kate"), PRIORITY));
        assertEquals(3, push.getState());
        assertTrue(kateStore.getChangedSyncItems().isEmpty());

        SyncClient liam = Messaging.login("liam");
        PersistenceManager liamStore = new PersistenceManager();
        Stream liams = liam.fetchStream(streamWith(id));
        liamStore.saveStream(liams);
        // With a null starting timestamp, liam's store must receive both keys.
        run(new TimestampSyncTask(queue, liamStore, liam, Collections.singletonMap(liams, (Long) null), PRIORITY));
        assertEquals(2, count(liamStore, liams));

        // A null value with deletedAt set records the removal of color.
        SyncItem removed = item(kates.getLocalId(), "color", null);
        removed.setDeletedAt(new java.util.Date());
        kateStore.saveSyncItems(Collections.singletonList(removed));
        run(new ConversationMessagesSyncTask(queue, "kate", kateStore, Messaging.login("kate"), PRIORITY));
        // The timestamp stored by the first pull is the start of the second. That pull must leave
        // one key and move the stored timestamp forward.
        Long since = liamStore.getMetadataTimestamp(id);
        run(new TimestampSyncTask(queue, liamStore, liam, Collections.singletonMap(liams, since), PRIORITY));
        assertEquals(1, count(liamStore, liams));
        assertTrue(liamStore.getMetadataTimestamp(id) > since);
    }

    /**
     * Only the server UUID is set, which is enough for fetchStream and for matching the server's
     * copy.
     */
    private static Stream streamWith(UUID id) {
        Stream stream = new Stream();
        stream.setIdBuffer(id);
        return stream;
    }

    private static SyncItem item(Long stream, String key, String value) {
        SyncItem item = new SyncItem();
        item.setItemType(SyncItem.ItemType.STREAM);
        item.setObjectId(stream);
        item.setSyncPolicy(SyncItem.SyncPolicy.SYNCABLE_METADATA);
        item.setKey(key);
        item.setValue(value);
        return item;
    }

    private static int count(PersistenceManager store, Stream stream) {
        int count = 0;
        // The result is only iterated, so its items are counted by hand.
        for (SyncItem ignored : store.getSyncItems(SyncItem.ItemType.STREAM, stream.getLocalId(), SyncItem.SyncPolicy.SYNCABLE_METADATA)) count++;
        return count;
    }

    @Test
    public void fullSyncKeepsAConversationNotYetSent() throws Exception {
        PersistenceManager store = new PersistenceManager();
        // A stream saved without a server UUID has never been sent. A full sync must keep it even
        // though the server knows nothing of it.
        Stream unsent = new Stream();
        store.saveStream(unsent);

        ConversationSyncTask sync = new ConversationSyncTask("nora", Messaging.login("nora"), store, PRIORITY);
        queue.submit(sync.asResult());
        queue.flush();

        assertEquals(Collections.singletonList(unsent), store.getStreams());
    }

    @Test
    public void metadataSyncsWhenTheServiceAnswersNothing() throws Exception {
        UUID id = conversation("owen", "pia");
        SyncClient owen = Messaging.login("owen");
        PersistenceManager store = new PersistenceManager();
        Stream owens = owen.fetchStream(streamWith(id));
        owens.position = 0;
        store.saveStream(owens);
        SyncItem removed = item(owens.getLocalId(), "color", null);
        removed.setDeletedAt(new java.util.Date());
        store.saveSyncItems(Collections.singletonList(removed));

        Task push = run(new ConversationMessagesSyncTask(queue, "owen", store, owen, PRIORITY));
        // Pulling from the current time leaves the server nothing newer to return. Both tasks must
        // still finish without errors, and the pull must end in state 3.
        Task pull = run(new TimestampSyncTask(queue, store, owen, Collections.singletonMap(owens, System.currentTimeMillis()), PRIORITY));

        assertTrue(push.getErrors().isEmpty());
        assertTrue(pull.getErrors().isEmpty());
        assertEquals(3, pull.getState());
    }
}
