/*
 * Forwards a GCM push's message text and conversation id to LayerClient.onMessagePush, and ignores
 * any intent that carries no conversation id.
 */
package com.calroto.sdk.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calroto.sdk.LayerClient;

/**
 * Receives the messaging service's pushes from GCM and hands each message to the client; a push
 * without a conversation id is not the service's.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String conversationId = intent.getStringExtra("layer-conversation-id");
        // The message extra may be null; it is passed on as is.
        if (conversationId != null) LayerClient.onMessagePush(intent.getStringExtra("layer-push-message"), conversationId);
    }
}
