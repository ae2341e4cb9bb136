/*
 * Runs a Twitter OAuth sign-in in a WebView and posts status updates, with an optional media file,
 * through twitter4j. onCreate fetches a request token on a background task and waits for it. It
 * then loads that token's authorization page and returns the oauth_token and oauth_verifier from
 * the first navigation to the caller. post() reads the saved Twitter SocialMediaToken from Realm;
 * on the first login it exchanges the stored request token and verifier for an access token and
 * saves it, then posts on another waited-for task. The background tasks share state with the
 * activity only through the fields twitter, requestToken, tokenVerifier, accessToken and file.
 */
package com.tellatro.under30.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.fragment.SocialMediaFragment;
import com.tellatro.under30.model.SocialMediaToken;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends Activity {

    private String url;
    private final String TWITTER_CONSUMER_KEY = SocialMediaFragment.TWITTER_CONSUMER_KEY;
    private final String TWITTER_CONSUMER_SECRET = SocialMediaFragment.TWITTER_CONSUMER_SECRET;
    private WebView webView;
    private Twitter twitter;
    /**
     * Set by RequestTokenThread in onCreate, or in post() by deserializing the bytes stored in
     * SocialMediaToken; GetAccessTokenThread reads it.
     */
    private RequestToken requestToken;
    /**
     * Written by GetAccessTokenThread and left null when the exchange fails, which post() checks
     * before saving anything.
     */
    private AccessToken accessToken;
    private String tokenVerifier;
    /**
     * Media for the next ShareThread run; post() sets it just before starting that task, and null
     * means a text-only update.
     */
    private File file;
    private Intent intent;

    /**
     * Reverses convertTokenToBytes. Returns null when the stream header or the object cannot be
     * read, after passing the exception to Crashlytics.logException.
     */
    private Object convertBytesToToken(byte[] bytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois;
        try {
            ois = new ObjectInputStream(bais);
            try {
                return ois.readObject();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Serializes the token with Java object serialization so it can be kept in a Realm byte field.
     * On IOException the exception is logged and whatever bytes were written so far are returned,
     * possibly none.
     */
    public byte[] convertTokenToBytes(AccessToken token) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(token);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return baos.toByteArray();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // Only the consumer key and secret are set here; the user's access token is obtained
        // later, in post().
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
        try {
            // get() makes onCreate wait until the task ends, so requestToken is already set when
            // it is checked on the next lines.
            new RequestTokenThread().execute().get();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (requestToken == null) {
            // With no request token there is no page to sign in on; the caller gets
            // RESULT_CANCELED.
            finish();
            return;
        }
        url = (requestToken.getAuthorizationURL());
        intent = getIntent();
        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation the page starts ends the flow. The token and verifier are read
                // from its query string, and either may be null when absent. Result code 1 is
                // returned with the launching intent.
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    String oauthToken = uri.getQueryParameter("oauth_token");
                    String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                    intent.putExtra("oauth_token", oauthToken);
                    intent.putExtra("oauth_verifier", oauthVerifier);
                    setResult(1, intent);
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
        //Clearing the session cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
    }

    /**
     * Posts text, with file attached when non-null, only when a SocialMediaToken whose name
     * contains "Twitter" has a non-empty verifier; otherwise it returns without posting. Failures
     * are logged, not returned.
     */
    public void post(Context context, String text, File file) {
        Realm realm = ForbesApplication.getRealm();
        SocialMediaToken mediaToken = realm.where(SocialMediaToken.class).contains("name", "Twitter").findFirst();
        if (mediaToken != null && mediaToken.getOauthVerifier() != null && !mediaToken.getOauthVerifier().isEmpty()) {
            tokenVerifier = mediaToken.getOauthVerifier();
            requestToken = (RequestToken) convertBytesToToken(mediaToken.getRequestToken());
            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
            // After the first successful exchange getFirstLogin is false, so later posts reuse the
            // saved access token without a network exchange.
            if (!mediaToken.getFirstLogin()) {
                accessToken = (AccessToken) convertBytesToToken(mediaToken.getAccessToken());
            } else {
                try {
                    // get() blocks until the exchange finishes, so accessToken can be checked
                    // right after.
                    new GetAccessTokenThread().execute().get();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                if (accessToken == null) {
                    // The exchange failed: nothing is stored or posted.
                    return;
                }
                byte[] accessTokenByte = convertTokenToBytes(accessToken);
                // The screen name, token bytes and cleared first-login flag are written in one
                // transaction, so the next post takes the saved-token branch.
                realm.beginTransaction();
                mediaToken.setUsername(accessToken.getScreenName());
                mediaToken.setEditHandle(true);
                mediaToken.setAccessToken(accessTokenByte);
                mediaToken.setFirstLogin(false);
                realm.commitTransaction();
            }
            String token = accessToken.getToken();
            String tokenSecret = accessToken.getTokenSecret();
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setDebugEnabled(true)
                    .setOAuthConsumerKey(TWITTER_CONSUMER_KEY)
                    .setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET)
                    .setOAuthAccessToken(token)
                    .setOAuthAccessTokenSecret(tokenSecret);
            // A new instance built with the access token signs the update as the user; the earlier
            // instance carried only the consumer credentials.
            twitter = new TwitterFactory(builder.build()).getInstance();
            try {
                // ShareThread reads file from the field, so it must be assigned before execute.
                this.file = file;
                new ShareThread().execute(text).get();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Posts message[0]. The field file is attached only when it is non-null. Failures go to
     * Crashlytics.logException and are not reported back to post().
     */
    class ShareThread extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... message) {
            try {
                if (file == null) {
                    twitter.updateStatus(message[0]);
                } else {
                    StatusUpdate update = new StatusUpdate(message[0]);
                    update.setMedia(file);
                    twitter.updateStatus(update);
                }
            } catch (TwitterException e) {
                Crashlytics.logException(e);
            }
            return null;
        }
    }

    /**
     * Exchanges requestToken and tokenVerifier for an access token; post() sets both fields before
     * starting it and waits on get().
     */
    class GetAccessTokenThread extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                accessToken = twitter.getOAuthAccessToken(requestToken, tokenVerifier);
            } catch (TwitterException e) {
                Crashlytics.logException(e);
            }
            return null;
        }
    }

    /**
     * Asks for a request token bound to the callback URL from resources and also publishes it in
     * SocialMediaFragment.token. On failure requestToken stays null and onCreate finishes.
     */
    class RequestTokenThread extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = getResources().getString(R.string.twitter_callback_url);
                requestToken = twitter.getOAuthRequestToken(url);
                SocialMediaFragment.token = requestToken;
            } catch (TwitterException e) {
                Crashlytics.logException(e);
            }
            return null;
        }
    }
}
