package com.tellatro.under30.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.e_2;
import com.facebook.h;
import com.facebook.j;
import com.facebook.login.f;
import com.facebook.login.widget.LoginButton;
import com.facebook.q;
import com.facebook.r;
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
     * Static, so every instance shares it. getCurrentUser, the graph callback and save all read or
     * write this one object.
     */
    private static User currentUser;

    private e_2 callbackManager;

    /**
     * Takes the locally known user at once, then swaps in the server copy when it arrives. On
     * failure the local copy stays.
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
     * Fetches the current user before registering, so the success path has a user to update.
     */
    public e_2 login(final LoginButton fb) {
        getCurrentUser();

        callbackManager = e_2.a_2.a();

        fb.registerCallback(callbackManager, new h<f>() {

            @Override
            public void onCancel() {
                fb.setBackgroundResource(R.drawable.profile_facebook_enabled);
            }

            @Override
            public void onError(j error) {
                com.crashlytics.android.a_2.a(error);
            }

            @Override
            public void onSuccess(f loginResult) {
                // The completion callback reads "id" from the returned object and appends it to
                // the facebook_link string. For example, an id of 42 gives that string followed by
                // 42.
                GraphRequest.a(loginResult.a(), new GraphRequest.c_2() {
                    @Override
                    public void onCompleted(JSONObject object, q response) {
                        SocialMediaToken socialMediaToken = new SocialMediaToken();
                        socialMediaToken.setName("Facebook");
                        socialMediaToken.setIsLoggedIn(true);
                        ForbesApplication.getRealm().beginTransaction();
                        currentUser.setFacebook(fb.getContext().getString(R.string.facebook_link) + object.optString("id"));
                        ForbesApplication.getRealm().copyToRealmOrUpdate(socialMediaToken);
                        ForbesApplication.getRealm().copyToRealmOrUpdate(currentUser);
                        ForbesApplication.getRealm().commitTransaction();
                        // The server save comes after the local writes, so it sends the user that
                        // already has the new link.
                        save();
                    }
                }).i();
            }
        });
        return callbackManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void post(Context context, String message, File photo) {

        Bundle params = new Bundle();

        params.putString("message", message);

        GraphRequest request;
        // With no photo, the message goes to "me/feed". With a photo, the decoded bitmap is
        // attached as "object_attachment" and the request goes to "me/photos".
        if (photo == null)
            request = new GraphRequest(AccessToken.a(), "me/feed", params, r.POST, null);
        else {
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
            params.putParcelable("object_attachment", bitmap);
            request = new GraphRequest(AccessToken.a(), "me/photos", params, r.POST, null);
        }

        request.i();
    }
}
