/*
 * Collects an email and password, checks them locally, and sends them to the user service's login
 * call. On success it stores several user fields in the default SharedPreferences, replaces the
 * stored AuthToken in Realm, saves the user's subscriptions and moves on to MainActivity. onCreate
 * wires the views and listeners, builds the tappable terms and privacy text, and shows a notice
 * when launched with a true deletedUser extra. The loginActivity field, set in onCreate, is what
 * the link spans and the need-password handler start activities from. Taps and field focus also
 * send analytics events.
 */
package com.tellatro.under30.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.AuthToken;
import com.tellatro.under30.model.UserCredentials;
import com.tellatro.under30.utils.NetworkUtil;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.realm.RealmUtils;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * User authentication is done in this activity.
 * On successful authentication the authentication token is stored in realm
 *
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private EditText email;
    private EditText password;
    private Button login;
    private ProgressBar progressBar;
    private TextView needPassword;
    /**
     * Assigned in onCreate; CustomUrlSpan and the need-password listener start activities through
     * it, so it must be set before any of those clicks can happen.
     */
    public Activity loginActivity;


    /**
     * Builds the request body from the field text exactly as typed, with no trimming; onClick
     * calls it only after both fields pass validation.
     */
    private UserCredentials createCredentials() {
        UserCredentials credentials = new UserCredentials();
        credentials.setEmail(email.getText().toString());
        credentials.setPassword(password.getText().toString());
        return credentials;
    }

    /**
     * Finishing after starting MainActivity removes the login screen from the back stack, so Back
     * from the feed does not return here.
     */
    private void openFeed() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true when the field is empty, meaning an error, not when it is valid; it also sets
     * the field's error text with hint formatted into the message, so callers negate the result.
     */
    private boolean validateInput(EditText editText, String hint) {
        boolean error = false;
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setError(getResources().getString(R.string.activity_login_empty, hint));
            error = true;
        }
        return error;
    }

    public void addCustomUrlSpans(TextView tv) {
        // Setting the movement method before setText makes the TextView keep its text as a
        // Spannable, which the cast below relies on, and lets it pass taps to ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "By logging in, you agree to the terms of use and privacy policy";
        tv.setText(text);
        Spannable spans = (Spannable) tv.getText();
        ClickableSpan cSpan;
        // Offsets are fixed against the sentence above, end exclusive: 32 to 44 is "terms of use"
        // and 49 to 63 is "privacy policy" (the text is 63 characters long), so any change to the
        // wording needs new offsets.
        cSpan = new CustomUrlSpan(getResources().getString(R.string.terms_and_conditions_link));
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from being absorbed into
        // the link.
        spans.setSpan(cSpan, 32, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spans.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_general_accent_color)), 32, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cSpan = new CustomUrlSpan(getResources().getString(R.string.privacy_policy_link));
        spans.setSpan(cSpan, 49, 63, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spans.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_general_accent_color)), 49, 63, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Returns true when the text matches Android's email pattern, the opposite sense to
     * validateInput; on a mismatch it sets an invalid-email error on the field.
     */
    boolean isValidEmail(EditText editText) {
        boolean isValidInput = true;
        if (!Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches()) {
            editText.setError(getResources().getString(R.string.activity_login_email_invalid));
            isValidInput = false;
        }
        return isValidInput;
    }


    @Override
    public void onClick(View view) {

        // Sent on every tap, before the connectivity and validation checks.
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Login", "Tap", "Login"));

        // When offline only a toast is shown. Otherwise the && chain short-circuits: an empty
        // email stops before the pattern check, and a malformed email stops before the password
        // check, so only the first failing field gets an error.
        if (NetworkUtil.getConnectivityStatus(getBaseContext()) == NetworkUtil.TYPE_NOT_CONNECTED)
            Toast.makeText(getBaseContext(), getResources().getString(R.string.activity_login_offline), Toast.LENGTH_SHORT).show();
        else if (!validateInput(email, "email") && isValidEmail(email) && !validateInput(password, "password")) {
            // Disabled so a second request can't start while one is pending; only failure turns it
            // back on, since success leaves the screen.
            login.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);

            ForbesApplication.getClient().getUserService().login(createCredentials(), new Callback<AuthToken>() {
                @Override
                public void success(final AuthToken authToken, Response response) {
                    // These keys are read elsewhere by name; apply writes them asynchronously.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("skipOnboarding", authToken.getUser().getSkipOnboarding());
                    editor.putString("memberType", authToken.getUser().getMemberType());
                    editor.putString("memberEmail", authToken.getUser().getEmail());
                    editor.putString("locationCountry",  authToken.getUser().getLocationCountry());
                    editor.apply();
                    // Clearing AuthToken before the copy keeps a single stored token. Realm runs
                    // execute before executeTransaction returns, so openFeed is called inside the
                    // transaction, and the subscription saves below still run after finish() has
                    // been requested.
                    ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            //delete existing token
                            realm.clear(AuthToken.class);
                            realm.copyToRealmOrUpdate(authToken);
                            openFeed();
                        }
                    });
                    RealmUtils.get().save(authToken.getUser().getSubscriptions());
                    Utils.saveUserSubscriptions(PreferenceManager.getDefaultSharedPreferences(LoginActivity.this.getBaseContext()));
                }

                @Override
                public void failure(RetrofitError error) {
                    // Every failure, network or server, is reported with the same invalid-login
                    // message.
                    Toast.makeText(getApplicationContext(), getString(R.string.login_invalid_login), Toast.LENGTH_LONG).show();
                    login.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Clickable span that opens its URL in ForbesBrowser, tagging the intent with this activity's
     * simple name under "FROM".
     */
    public class CustomUrlSpan extends ClickableSpan {
        String url;

        public CustomUrlSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(loginActivity, ForbesBrowser.class);
            intent.putExtra(ForbesBrowser.INTENT_URL_STRING, url);
            intent.putExtra("FROM", LoginActivity.class.getSimpleName());
            loginActivity.startActivity(intent);
        }
    }//end CustomUrlSpan

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check for deletedUser flag
        if (getIntent().hasExtra("deletedUser")) {
            // Shown only when the extra is present and true; since it is not cancelable, only OK
            // closes it, and that listener adds nothing to the default dismissal.
            Boolean userDeleted = getIntent().getExtras().getBoolean("deletedUser");
            if (userDeleted != null && userDeleted) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Your account could not be found, please contact your administrator.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        getWindow().setBackgroundDrawableResource(R.drawable.activity_login_background);
        email = (EditText) findViewById(R.id.activity_login_email);
        password = (EditText) findViewById(R.id.activity_login_password);
        login = (Button) findViewById(R.id.activity_login_btn);
        progressBar = (ProgressBar) findViewById(R.id.activity_login_progress);
        needPassword = (TextView) findViewById(R.id.activity_login_need_password);
        final TextView termsAndConditions = (TextView) findViewById(R.id.activity_login_terms_and_conditions);
        addCustomUrlSpans(termsAndConditions);
        email.setOnFocusChangeListener(this);
        password.setOnFocusChangeListener(this);
        login.setOnClickListener(this);
        loginActivity = this;
        needPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(loginActivity, LoginNeedPasswordActivity.class);
                loginActivity.startActivity(intent);
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Need Password", "Tap", "Need Password?"));
            }
        });
    }

    /**
     * Only gaining focus is tracked; losing focus and any other view are ignored.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.activity_login_email:
                if (hasFocus)
                    ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Login Email TextField", "Focus", "Email Address"));
                break;
            case R.id.activity_login_password:
                if (hasFocus)
                    ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Login Password TextField", "Focus", "Password"));
                break;
            default:
                break;
        }
    }
}
