// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), the push service's client on
// the device: register() hands out this app's registration token (made once, kept in the app's
// preferences until unregister()), and getMessageType() reads a received push the way GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final SharedPreferences tokens;

    private GoogleCloudMessaging(Context context) {
        tokens = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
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
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            tokens.edit().putString(senders, token).commit();
        }
        return token;
    }

    public synchronized void unregister() throws IOException {
        tokens.edit().clear().commit();
    }

    /** A push without a "message_type" extra is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
