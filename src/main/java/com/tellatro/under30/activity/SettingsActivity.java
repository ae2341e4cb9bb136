/*
 * Builds the account settings list and carries out the chosen action: changing the password,
 * logging out of Facebook or Twitter, or logging out of the app. The Facebook and Twitter rows are
 * added only when the first stored SocialMediaToken whose name contains that provider is marked
 * logged in. Full logout is a chain of calls. The device token read in onCreate is unregistered
 * first if one exists. Then the logout request is sent, and only when it succeeds are the Layer
 * session, Realm auth data and default preferences cleared and MainActivity opened. Provider
 * logouts change only local state and close the screen.
 */
package com.tellatro.under30.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.facebook.FacebookSdk;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.AuthToken;
import com.tellatro.under30.model.DeviceToken;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.RealmString;
import com.tellatro.under30.model.SocialMediaToken;
import com.tellatro.under30.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener {
    private static final int CHANGE_PASSWORD = 0;
    private static final int FACEBOOK_LOGOUT = 1;
    private static final int TWITTER_LOGOUT = 2;
    private static final int LOGOUT = 3;
    /**
     * Holds the text of the last tapped row, which the click handler switches on.
     */
    private String clickedOption;
    /**
     * Row labels in display order and also the adapter's backing list, so it is filled before
     * setAdapter in onCreate.
     */
    private final List<String> options = new ArrayList<>();
    /**
     * Stays null when no DeviceToken is stored, and logout then skips the unregister step.
     */
    private String deviceToken;

    /**
     * Looks only at the first matching token. The row label is built from the logout_from format
     * with the provider name, and a tap on it does something only if it equals a literal in
     * onItemClick.
     */
    private void showIfLoggedIn(final String provider) {
        Realm realm = ForbesApplication.getRealm();

        RealmResults mediaTokens = realm.where(SocialMediaToken.class).
                contains("name", provider).findAll();
        if (!mediaTokens.isEmpty()) {
            if (((SocialMediaToken) mediaTokens.get(0)).getIsLoggedIn()) {
                options.add(String.format(getResources().getString(R.string.logout_from),
                        provider));
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_listview);

        options.add(getResources().getString(R.string.change_password));
        options.add(getResources().getString(R.string.logout));

        // Add these options only if the user is already logged in

        // Facebook
        // Log out of Facebook only if the user is already logged in
        showIfLoggedIn(getResources().getString(
                R.string.facebook));

        // Twitter
        // Log out of Twitter only if the user is already logged in
        showIfLoggedIn(getResources().getString(
                R.string.twitter));

        ListView listView = (ListView) findViewById(R.id.more_list);
        listView.setAdapter(new ArrayAdapter<>(getApplicationContext(),
                R.layout.list_item_textview, options));
        listView.setOnItemClickListener(this);
        // Read here so that logoutUser can choose between unregistering first and logging out
        // directly.
        fetchDeviceToken();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up button closes the screen and consumes the event. Other items go to the
        // superclass, and its result is returned.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        // The switch compares the row's displayed text, so the case strings must match the
        // resource texts exactly. A label that matches none of them falls to default and does
        // nothing.
        clickedOption = parent.getItemAtPosition(position)
                .toString();
        switch (clickedOption) {
            case "Change Password":
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Change Password Selected", "Tap", "Change Password"));

                // open Change Password Activity
                Intent intent = new Intent(getApplicationContext(),
                        ChangePasswordActivity.class);
                // This flag is needed because the activity is started from the application context
                // rather than from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                break;
            case "Logout from Facebook":
                facebookLogout();
                break;
            case "Logout from Twitter":
                twitterLogout();
                break;
            case "Logout":
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Logout Selected", "Tap", "Logout"));
                logoutUser();
                break;
            default:
                break;
        }
    }

    private void facebookLogout() {
        // Facebook logout
        FacebookSdk.sdkInitialize(
                getApplicationContext(), 10);
        LoginManager.getInstance().logOut();

        // Mark the stored Facebook token as logged out
        Realm realm = ForbesApplication.getRealm();
        RealmResults results = realm.where(SocialMediaToken.class)
                .contains("name", "Facebook")
                .findAll();
        // Only the first token whose name contains "Facebook" is updated. If none is stored, just
        // the SDK session is ended.
        if (!results.isEmpty()) {
            realm.beginTransaction();
            ((SocialMediaToken) results.get(0)).setIsLoggedIn(false);
            realm.commitTransaction();
        }
        // The screen closes whether or not a token was found, and onCreate rebuilds the options
        // the next time it opens.
        finish();
    }

    private void fetchDeviceToken() {
        Realm realm = ForbesApplication.getRealm();
        // Only the first stored DeviceToken is used.
        DeviceToken deviceTokenObject = realm.where(DeviceToken.class).findFirst();
        if (deviceTokenObject != null) {
            deviceToken = deviceTokenObject.getToken();
        }
    }

    private void twitterLogout() {
        // Mark the stored Twitter token as logged out
        Realm realm = ForbesApplication.getRealm();
        RealmResults results = realm.where(SocialMediaToken.class)
                .contains("name", "Twitter")
                .findAll();
        if (!results.isEmpty()) {
            realm.beginTransaction();
            ((SocialMediaToken) results.get(0)).setIsLoggedIn(false);
            ((SocialMediaToken) results.get(0)).setFirstLogin(true);
            realm.commitTransaction();
        }
        finish();
    }

    private void logoutUser() {
        // unregister Device; the logout request follows its answer, while the token is still valid
        if (deviceToken != null) {
            // Both callbacks of the unregister request call sendLogout, so returning here keeps
            // the logout request from being sent twice.
            unregisterDevice();
            return;
        }
        sendLogout();
    }

    private void sendLogout() {
        ForbesApplication.getClient().getUserService().logout(new ResponseCallback() {
            @Override
            public void success(Response response) {
                // Local cleanup runs only after the server accepts the logout or the EOF case
                // below: the Layer session ends, Realm data is cleared and preferences are wiped.
                ForbesApplication.getLayerApi().getLayerClient().deauthenticate();
                clearAuthToken();
                clearPreference();
            }

            @Override
            public void failure(RetrofitError error) {
                // An empty response body is treated as a successful logout
                if (error.getCause() != null && error.getCause().toString().contains("java.io.EOFException")) {
                    // success ignores its argument, so passing null is allowed here.
                    success(null);
                } else {
                    // Any other failure leaves all local state in place, so the user stays logged
                    // in and can try again.
                    Toast.makeText(getApplicationContext(), "An error has occurred", Toast.LENGTH_LONG)
                            .show();
                }
            }

        });
    }

    private void clearPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in the default preferences, not only login data, and apply writes the
        // change asynchronously.
        editor.clear();
        editor.apply();
    }

    private void clearAuthToken() {
        Realm realm = ForbesApplication.getRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // All three clears run in one transaction, which commits after execute returns.
                realm.clear(AuthToken.class);
                realm.clear(Post.class);
                realm.clear(RealmString.class);
                // MainActivity is started and the toast shown from inside the transaction block.
                openMainActivity();
                Toast.makeText(getApplicationContext(), "Logged out", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void unregisterDevice() {
        // Sends the current user's id and the stored device token. This
        // requires a current user. A failure is only reported and never blocks logout.
        ForbesApplication.getClient().getUserService()
                .unregisterDevice(ForbesApplication.getClient().getCurrentUser().getId(), deviceToken,
                        new ResponseCallback() {
                            @Override
                            public void success(Response response) {
                                // The response body is only logged and not used otherwise.
                                Log.d(SettingsActivity.class.getSimpleName(), response.getBody().toString());
                                sendLogout();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                com.crashlytics.android.Crashlytics.logException(error);
                                sendLogout();
                            }
                        });
    }

    private void openMainActivity() {
        startActivity(new Intent(getBaseContext(), MainActivity.class));
    }

}
