// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), the push service's client on
// the device: register() hands out this app's registration token (made once, kept in the app's
// preferences until unregister()), getMessageType() reads a received push the way GCM does, and
// deliver() sends a push to the app that holds a token, as the broadcast GCM makes on a device (the
// stand-in servers share the app's process here).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** Registration token -> the app that holds it. */
    private static final Map<String, Context> DEVICES = new ConcurrentHashMap<>();

    private final Context app;
    private final SharedPreferences tokens;

    private GoogleCloudMessaging(Context context) {
        app = context;
        tokens = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object is made on every call, while GCM's getInstance hands back one shared
        // instance.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        String senders = TextUtils.join(",", senderIds);
        String token = tokens.getString(senders, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            // The token is random bytes made on the device, while GCM's register gets its token
            // from the GCM servers over the network.
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            tokens.edit().putString(senders, token).commit();
        }
        DEVICES.put(token, app);
        return token;
    }

    public synchronized void unregister() throws IOException {
        DEVICES.values().removeIf(app::equals);
        tokens.edit().clear().commit();
    }

    /**
     * Sends a push with this data to the app that holds the token, on its main thread; a token
     * that no app holds gets nothing.
     */
    public static void deliver(String token, Map<String, String> data) {
        final Context device = DEVICES.get(token);
        if (device == null) return;
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(device.getPackageName()).addCategory(device.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) push.putExtra(entry.getKey(), entry.getValue());
        new Handler(Looper.getMainLooper()).post(() -> device.sendBroadcast(push));
    }

    /** A push without a "message_type" extra is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
