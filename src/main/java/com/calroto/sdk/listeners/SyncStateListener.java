package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.model.Conversation;

/**
 * Synchronization events listener
 */
public interface SyncStateListener {
    /**
     * Indicates that the sync state of a conversation has changed.
     *
     * @param layerClient     Client that raised the event
     * @param conversation    Conversation whose sync state changed
     * @param accountId       Account ID
     * @param syncState       New sync state
     */
    void onSyncStateChanged(LayerClient layerClient, Conversation conversation, String accountId, SyncState syncState);

    /**
     * Sync State
     */
    enum SyncState {
        STARTED,
        PAUSED,
        FINISHED;

        /**
         * Inverse of getIndex. Any index outside 0..2 throws ArrayIndexOutOfBoundsException.
         */
        public static SyncState fromIndex(int index) {
            return values()[index];
        }

        /**
         * The index is the ordinal, so reordering or inserting constants changes stored indexes.
         */
        public final int getIndex() {
            return ordinal();
        }
    }
}
