/*
 * Turns an incoming broadcast that carries a message text and a conversation Uri into a system
 * notification that opens AtlasMessagesScreen for that conversation. onReceive reads the two
 * extras, builds the notification, wraps an intent to the messages screen in a PendingIntent and
 * posts it. A boot-completed broadcast, or one without extras, shows nothing.
 */
package com.tellatro.under30.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.tellatro.under30.R;
import com.tellatro.under30.activity.AtlasMessagesScreen;

public class MessengerPushReceiver extends BroadcastReceiver {

    private static final String TAG = MessengerPushReceiver.class.getSimpleName();
    private static final boolean debug = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Nothing to show on boot
        if( Intent.ACTION_BOOT_COMPLETED.equals(action) ){
            return;
        }

        Bundle extras = intent.getExtras();

        // Without extras there is no text or conversation to show, so no notification is posted.
        if( extras != null ){

            // Defaults to an empty string, so a push without this key still posts a notification,
            // just with empty content text.
            String message = "";
            if( extras.containsKey("layer-push-message") ){
                message = extras.getString("layer-push-message");
            }

            // Stays null when the key is absent, and the null is then passed on to the messages
            // screen unchanged.
            Uri conversationId = null;
            if( extras.containsKey("layer-conversation-id") ){
                conversationId = extras.getParcelable("layer-conversation-id");
            }

            // Build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_small_notification)
                .setContentTitle(context.getResources().getString(R.string.appName))
                .setContentText(message)
                .setAutoCancel(true)
                .setColor(Color.BLACK)
                .setLights(context.getResources().getColor(R.color.md_amber_400), 100, 1900)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            Intent resultIntent = new Intent(context, AtlasMessagesScreen.class);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("layer-conversation-id", conversationId);

            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent with the
            // same code, so the conversation id in the extras is always the latest one.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the fixed id 1, the same id ZeroPushBroadcastReceiver uses, so a new
            // notification from either receiver replaces the one already shown.
            nManager.notify( 1, builder.build());
        }
    }

}
