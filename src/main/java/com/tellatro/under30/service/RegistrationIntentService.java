/*
 * Runs on the IntentService worker thread. It reads the user id extra, blocks on GCM register for
 * a token, and then hands both to the user service's registerDevice with the platform "android".
 * onHandleIntent returns before the server answers, and the callback finishes the work: on success
 * a Realm transaction replaces any stored DeviceToken, and on failure the error is only logged.
 */
package com.tellatro.under30.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.DeviceToken;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.realm.Realm;

import java.io.IOException;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers this device for push: takes a token from GCM under GCM_PROJECT_NUMBER and sends it as
 * the device of the user in the "userId" extra. Once the server has it, the token is stored as the
 * only DeviceToken, which logout unregisters.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the extra is missing this is null, and it is passed on unchecked.
        final String userId = intent.getStringExtra(ForbesApplication.USER_ID);
        final String token;
        try {
            // register blocks until GCM answers, which is allowed here because onHandleIntent runs
            // off the main thread.
            token = GoogleCloudMessaging.getInstance(this).register(ForbesApplication.GCM_PROJECT_NUMBER);
        } catch (IOException e) {
            // No token means no push for now; the next start of MainActivity tries again.
            Crashlytics.logException(e);
            return;
        }

        ForbesApplication.getClient().getUserService().registerDevice(userId, token, "android", new ResponseCallback() {
            @Override
            public void success(Response response) {
                ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        DeviceToken deviceToken = new DeviceToken();
                        deviceToken.setToken(token);
                        // Clearing before copying keeps at most one DeviceToken stored, so a later
                        // registration replaces the token rather than adding a second one.
                        realm.clear(DeviceToken.class);
                        realm.copyToRealm(deviceToken);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Device registration failed", error);
                Crashlytics.logException(error);
            }
        });
    }
}
