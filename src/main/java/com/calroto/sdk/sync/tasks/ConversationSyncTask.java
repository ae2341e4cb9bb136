package com.calroto.sdk.sync.tasks;

import com.calroto.tasks.operation.TaskErrorEvent;
import com.calroto.model.Stream;
import com.calroto.model.SyncClient;
import com.calroto.sdk.internal.sync.engine.store.ConversationStore;
import com.calroto.sdk.core.LayerException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pulls the full stream list. Local streams missing on the server are marked deleted, new ones are
 * saved, and known ones are merged. Returns the server list, or null on failure.
 */
public class ConversationSyncTask extends PriorityTask<Void, List<Stream>> {
    private final String userId;
    private final SyncClient client;
    private final ConversationStore store;

    public ConversationSyncTask(String userId, SyncClient client, ConversationStore store, int priority) {
        super(null, priority);
        this.userId = userId;
        this.client = client;
        this.store = store;
    }

    private List<Stream> syncConversations(Void input) {
        List<Stream> remoteStreams;
        try {
            remoteStreams = client.fetchStreams();
        } catch (Exception e) {
            reportError(new TaskErrorEvent<Void>(this, input, e.getMessage(), e));
            return null;
        }
        try {
            List<Stream> localStreams = store.getStreams();

            Map<UUID, Stream> localById = new HashMap<UUID, Stream>();
            // Only local streams with a stream ID can be matched to a server stream.
            for (Stream local : localStreams) if (local.getStreamId() != null) localById.put(local.getStreamId(), local);
            Map<UUID, Stream> remoteById = new HashMap<UUID, Stream>();
            for (Stream remote : remoteStreams) remoteById.put(remote.getStreamId(), remote);

            // Delete streams that no longer exist on server
            for (Stream local : localStreams) {
                // Matching is by stream ID only; local IDs play no part. A stream not yet sent has
                // no stream ID and stays.
                if (local.getStreamId() != null && !remoteById.containsKey(local.getStreamId())) {
                    // Stream was deleted on server
                    store.markStreamDeleted(local, new Date());
                }
            }

            // Save new remote streams and merge known ones
            List<Stream> toSave = new LinkedList<Stream>();
            for (Stream remote : remoteStreams) {
                Stream local = localById.get(remote.getStreamId());

                if (remote.isSetActors() && remote.actors != null) {
                    // The user id is added to the actor set of every remote stream that already
                    // has actors.
                    if (remote.actors == null) remote.actors = new HashSet<String>();
                    remote.actors.add(userId);
                    // New streams with actors are saved after all others
                    if (local == null) toSave.add(remote);
                    else mergeStream(local, remote);
                } else {
                    // A stream without actors gets an empty set. Merging it then removes every
                    // local actor.
                    remote.actors = new HashSet<String>();
                    if (local == null) saveStream(remote);
                    else mergeStream(local, remote);
                }
            }
            // New streams with actors are saved only after every other stream has been saved or
            // merged.
            for (Stream conversation : toSave) saveStream(conversation);

        } catch (LayerException e) {
            reportError(new TaskErrorEvent<Void>(this, input, e.getMessage(), e));
            return null;
        }
        return remoteStreams;
    }

    /**
     * Stores stream into database.
     */
    private void saveStream(Stream stream) {
        // Distinct streams go through saveDistinctStream, and its returned stream is ignored here.
        if (!stream.distinct) store.saveStream(stream);
        else store.saveDistinctStream(stream, true);
    }

    /**
     * Merges local into remote and stores remote if anything changed.
     *
     * @param local  local stream
     * @param remote remote stream
     */
    private void mergeStream(Stream local, Stream remote) {
        // Saves only when seq grew, the hash differs, the actor set differs, or the distinct flag
        // changed. A local name overrides the remote one, but that alone does not cause a save.
        boolean update = false;
        // Always use local ID
        remote.setLocalId(local.getLocalId());
        // If local has a name, always use it
        if (local.hasName()) {
            remote.setName(local.getName());
        }
        if (remote.seq > local.seq) update = true;
        // A null remote hash never counts as a change.
        if (remote.getHash() != null) {
            if (!Arrays.equals(remote.getHash(), local.getHash())) {
                update = true;
            }
        }
        // Actors new in remote
        for (String actor : remote.actors) if (!local.actors.contains(actor)) update = true;
        // All actors removed in this merge share one leave time.
        Date leftAt = new Date();
        // Actors missing from remote are removed locally
        for (String actor : local.actors) {
            if (!remote.actors.contains(actor)) {
                // Actor removal is written at once, whether or not the stream itself is saved.
                store.removeActor(local, actor, leftAt);
                update = true;
            }
        }
        if (remote.distinct != local.distinct) update = true;

        // If DB needs update
        if (update) {
            if (!remote.distinct) store.saveStream(remote);
            else store.saveDistinctStream(remote, true);
        }
    }

    @Override
    protected final List<Stream> run(Void input, int threadPriority) {
        return syncConversations(input);
    }

}
