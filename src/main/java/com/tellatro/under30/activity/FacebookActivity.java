/*
 * Links a Facebook login to the app's current user and can post to that user's Facebook feed.
 * login() first loads the current user into the shared static currentUser, then registers
 * callbacks on the given LoginButton. On a successful login it asks the Graph API for the "me"
 * object and stores a profile link built from it on the user, together with a logged-in
 * SocialMediaToken, in one Realm transaction. It then sends the user to the user service. post()
 * works on its own and relies only on the SDK's current access token.
 */
package com.tellatro.under30.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.SocialMediaToken;
import com.tellatro.under30.model.User;

import java.io.File;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FacebookActivity extends Activity {

    /**
     * Static, so every instance shares it; login's callbacks edit it and save() sends it, so it
     * must be set by getCurrentUser before either runs.
     */
    private static User currentUser;

    private CallbackManager callbackManager;

    /**
     * currentUser takes the client's cached user at once and is replaced by the server copy only
     * if the fetch succeeds; on failure the cached copy stays in use.
     */
    private void getCurrentUser() {
        currentUser = ForbesApplication.getClient().getCurrentUser();
        ForbesApplication.getClient().getUserService().getUser(currentUser.getId(), new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                currentUser = user;
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    /**
     * Sends currentUser to the user service under its own id; both the reply and any error are
     * ignored.
     */
    private void save() {
        ForbesApplication.getClient().getUserService().saveUser(currentUser.getId(), currentUser, new Callback<User>() {
            @Override
            public void success(User user, Response response) {

            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }
    /**
     * Calls getCurrentUser before registering, so currentUser is set when onSuccess later edits
     * it. The caller must pass its onActivityResult data to the returned CallbackManager, or the
     * Facebook SDK never delivers these callbacks.
     */
    public CallbackManager login(final LoginButton loginButton) {
        getCurrentUser();

        callbackManager = CallbackManager.Factory.create();

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onCancel() {
                // A cancelled login puts the button back to its enabled Facebook image.
                loginButton.setBackgroundResource(R.drawable.profile_facebook_enabled);
            }

            @Override
            public void onError(FacebookException error) {
                com.crashlytics.android.Crashlytics.logException(error);
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The me request runs asynchronously, so the Realm write and save() happen later,
                // in onCompleted.
                GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        SocialMediaToken socialMediaToken = new SocialMediaToken();
                        socialMediaToken.setName("Facebook");
                        socialMediaToken.setIsLoggedIn(true);
                        // The field change and both copyToRealmOrUpdate calls sit inside one
                        // transaction, so they are committed together. The profile link is the
                        // facebook_link string followed by the id from the returned JSON.
                        ForbesApplication.getRealm().beginTransaction();
                        currentUser.setFacebook(loginButton.getContext().getString(R.string.facebook_link) + object.optString("id"));
                        ForbesApplication.getRealm().copyToRealmOrUpdate(socialMediaToken);
                        ForbesApplication.getRealm().copyToRealmOrUpdate(currentUser);
                        ForbesApplication.getRealm().commitTransaction();
                        // Runs after the commit, so the server receives the user with the new
                        // Facebook link already set.
                        save();
                    }
                }).executeAsync();
            }
        });
        return callbackManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * With no photo, only the message is posted to me/feed. With a photo, the file is decoded to a
     * Bitmap, attached under "object_attachment" and posted to me/photos. The request has no
     * callback, so its result is not seen, and the context argument is not used.
     */
    public void post(Context context, String message, File photo) {

        Bundle params = new Bundle();

        params.putString("message", message);

        GraphRequest request;
        if (photo == null)
            request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST, null);
        else {
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
            params.putParcelable("object_attachment", bitmap);
            request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/photos", params, HttpMethod.POST, null);
        }

        request.executeAsync();
    }
}
