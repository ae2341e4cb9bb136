/*
 * Shows a sponsor splash image and closes after five seconds, when the close button is tapped, or
 * when fetching the splash screen fails. The image stored from the last run is shown at once. The
 * server's splash screen is then requested, and if its media name differs it is shown and stored
 * in place of the old one, so the next launch starts with it. The activityDestroyed flag stops the
 * network callbacks from touching the screen after onDestroy.
 */
package com.tellatro.under30.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellatro.under30.BuildConfig;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.SplashScreen;
import com.tellatro.under30.utils.Utils;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SponsorsActivity extends Activity implements View.OnClickListener, Runnable {

    /**
     * Milliseconds before run() closes the screen.
     */
    private static final int REMOVE_SPLASH_SCREEN_TIMEOUT = 5000;

    private ImageView sponsorsImage;
    private ImageView forbesConnectImage;
    private TextView bottomText;
    /**
     * Set in onDestroy and checked by both callbacks of loadSplashScreen.
     */
    private boolean activityDestroyed;
    /**
     * The stored splash screen read in onCreate, or null. It is compared with the server's splash
     * screen to decide whether to refresh.
     */
    private SplashScreen splashScreen;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // This must come before setContentView, because window features cannot be requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsors);

        sponsorsImage = (ImageView) findViewById(R.id.activity_sponsors_image);

        forbesConnectImage = (ImageView) findViewById(R.id.activity_sponsors_forbes_connect_logo);
        bottomText = (TextView) findViewById(R.id.activity_sponsors_bottom_text);


        /* Start Setup Image Splash Screen */

        /*
         * Sets 5 seconds because the server should send splash screen image before this time passes.
         */
        new Handler().postDelayed(this, REMOVE_SPLASH_SCREEN_TIMEOUT);

        /* End Setup Image Splash Screen */

        /*
         * Closes the Activity when clicked on Close button
         */
        ImageButton closeButton = (ImageButton) findViewById(R.id.activity_sponsors_close_button);
        closeButton.setOnClickListener(this);

        /*
         * Getting the Splash screen image from DB.
         */
        splashScreen = ForbesApplication.getRealm().where(SplashScreen.class).findFirst();

        if (splashScreen != null) {
            Utils.setImageNoFaces(sponsorsImage, splashScreen.get_media().getName());
        }

        // The under30 flavor hides the connect logo and its caption.
        if (BuildConfig.FLAVOR.equals("under30")) {
            forbesConnectImage.setVisibility(View.GONE);
            bottomText.setVisibility(View.GONE);
        }

        loadSplashScreen();
    }

    private void loadSplashScreen() {
        ForbesApplication.getClient().getSplashScreenService().getSplashScreens(new Callback<SplashScreen>() {
            @Override
            public void success(final SplashScreen serverSplashScreen, Response response) {
                if (!activityDestroyed && serverSplashScreen != null && serverSplashScreen.get_media() != null) {
                    // Names are compared ignoring case, so names that differ only in letter case
                    // count as equal and nothing is rewritten. With nothing stored, any server
                    // image is shown.
                    if (splashScreen == null || !splashScreen.get_media().getName().equalsIgnoreCase(serverSplashScreen.get_media().getName())) {
                        Utils.setImageNoFaces(sponsorsImage, serverSplashScreen.get_media().getName());
                        /*
                         * Stores Splash Screen to DB
                         */
                        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Clearing first keeps only one stored SplashScreen, so findFirst
                                // in onCreate returns this one.
                                realm.clear(SplashScreen.class);
                                realm.copyToRealmOrUpdate(serverSplashScreen);
                            }
                        });
                    }


                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!activityDestroyed) {
                    error.printStackTrace();
                    // A failed fetch ends the splash at once instead of waiting for the timeout.
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(final View v) {
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Dismiss Sponsors", "Tap", "X"));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityDestroyed = true;
    }

    @Override
    public void run() {
        // Posted from onCreate with the timeout.
        finish();
    }
}
