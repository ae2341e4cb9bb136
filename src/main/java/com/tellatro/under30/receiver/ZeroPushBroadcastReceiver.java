/*
 * Handles GCM push broadcasts. onReceive checks login on a worker thread, then dispatches on the
 * receiving thread by GCM message type. For ordinary messages, onPushReceived parses the payload's
 * title, object id and type into a notification. createIntent maps the object type to a target:
 * posts get a PostActivity intent carried by the notification, while user and follower types open
 * the member screen at once and post no notification. goAsync keeps the broadcast open until the
 * handler finishes it.
 */
package com.tellatro.under30.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.PostActivity;
import com.tellatro.under30.adapter.NotificationsAdapter;
import com.tellatro.under30.utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class ZeroPushBroadcastReceiver extends WakefulBroadcastReceiver {

    public void onPushReceived(Context context, Intent intent, Bundle pushData) {
        String title = "";
        String objectId = "";
        String type = "";
        try {
            // The "object" extra must be a JSON string with "id" and "type". A missing or
            // malformed value throws, and the catch leaves the strings empty.
            JSONObject objectJSON = new JSONObject(pushData.getString("object"));

            title = pushData.getString("message", "");
            objectId = objectJSON.getString("id");
            type = objectJSON.getString("type");

        } catch (Exception e) {
            // Incomplete payload: no notification is shown
        }


        // All three values must be non-empty; otherwise nothing is shown. A payload whose
        // "message" is missing therefore produces no notification.
        if (!title.isEmpty() && !type.isEmpty() && !objectId.isEmpty()) {

            // Build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_small_notification)
                    .setContentTitle(context.getResources().getString(R.string.appName))
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setColor(Color.BLACK)
                    .setLights(context.getResources().getColor(R.color.md_amber_400), 100, 1900)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            Intent resultIntent = createIntent(context, type, objectId);

            // A null intent means createIntent either matched no type or already opened a screen
            // itself, so no notification is posted.
            if (resultIntent != null) {
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                builder.setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 1 makes each push replace the previous notification rather than
                // stacking.
                nManager.notify(1, builder.build());
            }
        }

    }

    // Create intent based on case type and parameters
    private Intent createIntent(Context context, String type, String objectId) {
        // Returns a launch intent only for posts. User and follower types start their screen
        // directly and return null, and any other type returns null.
        Intent resultIntent = null;

        // The payload type is compared with the lowercased enum name, so a POST entry matches the
        // string "post" exactly; "Post" would not match.
        if (type.equals(NotificationsAdapter.NotificationType.POST.toString().toLowerCase())) {
            resultIntent = new Intent(context, PostActivity.class);
            resultIntent.putExtra(ForbesApplication.POST_ID, objectId);
            resultIntent.putExtra(ForbesApplication.IS_PUSH, true);
        } else if (type.equals(NotificationsAdapter.NotificationType.USER.toString().toLowerCase()) ||
                type.equals(NotificationsAdapter.NotificationType.FOLLOWER.toString().toLowerCase())) {
            // From a receiver the screen opens in a new task.
            Utils.openMemberActivity(context, objectId, null, true);
        }

        // Null for every case except the post branch.
        return resultIntent;
    }

    /**
     * Called for GCM send-error messages and currently does nothing.
     */
    public void onError(Context context, Intent intent) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The handler is created in onReceive, so handleMessage runs on that thread once the login
        // check posts its result. The broadcast is kept open until then.
        final PendingResult pendingResult = goAsync();
        // The message code is 0 when the user is logged in and 1 when not, as chosen by the worker
        // thread below.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Bundle extras = intent.getExtras();
                    // Get GCM message type.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String messageType = gcm.getMessageType(intent);
                    // Empty extras are skipped, as are message types other than the three checked.
                    if (!extras.isEmpty()) {
                        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                            onError(context, intent);
                        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                        /*
                         * Sent when a locally cached message has expired or when a push message is received
                         * after your app's maximum cache size quota has been exceeded.
                         */
                        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                            onPushReceived(context, intent, extras);
                        }
                    }
                    // Marks the broadcast as handled only on the logged-in path; the logged-out
                    // path just logs.
                    pendingResult.setResultCode(Activity.RESULT_OK);
                } else {
                    Crashlytics.log("Unable to show push notification, user data is not present");
                }
                // Runs in both branches, so the broadcast opened by goAsync is always closed once
                // the handler runs.
                pendingResult.finish();
            }
        };

        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The login check runs off the receiving thread, and its result returns through
                // the handler as message code 0 or 1.
                handler.sendEmptyMessage(ForbesApplication.getClient().isLoggedIn() ? 0 : 1);
            }
        });
        checkThread.start();
    }
}
