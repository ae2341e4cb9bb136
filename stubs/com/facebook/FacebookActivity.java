// Stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity; the manifest
// declares it). It signs in the local identity of this device at once: a user id made on the
// first login and kept in preferences, with a new access token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;

public class FacebookActivity extends Activity {

    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.access_token";
    public static final String EXTRA_USER_ID = "com.facebook.user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecureRandom random = new SecureRandom();
        SharedPreferences identity = getSharedPreferences("com.facebook.standin.identity", MODE_PRIVATE);
        String userId = identity.getString("user_id", null);
        if (userId == null) {
            userId = String.valueOf(100000000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000000L);
            identity.edit().putString("user_id", userId).commit();
        }
        byte[] token = new byte[32];
        random.nextBytes(token);

        Intent result = new Intent()
                .putExtra(EXTRA_ACCESS_TOKEN, Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP))
                .putExtra(EXTRA_USER_ID, userId);
        setResult(RESULT_OK, result);
        finish();
    }
}
