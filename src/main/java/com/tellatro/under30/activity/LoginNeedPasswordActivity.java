/*
 * Lets a user request a password reset for an email address. onCreate wires the email field and
 * button; a tap checks connectivity, validates the email the same way as LoginActivity, disables
 * the button and calls the user service's resetPassword. Success and failure both show the same
 * confirmation dialog, whose OK opens LoginActivity, and differ only in the analytics label. Back
 * replaces the whole task with a fresh LoginActivity.
 */
package com.tellatro.under30.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.Email;
import com.tellatro.under30.utils.NetworkUtil;
import com.tellatro.under30.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginNeedPasswordActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private EditText emailInput;
    private Button resetPassword;

    /**
     * Same contract as in LoginActivity: true means the field is empty, and the error text is set
     * on it.
     */
    private boolean validateInput(EditText editText, String hint) {
        boolean error = false;
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setError(getResources().getString(R.string.activity_login_empty, hint));
            error = true;
        }
        return error;
    }

    /**
     * True means the text matches Android's email pattern; otherwise the field gets an
     * invalid-email error.
     */
    boolean isValidEmail(EditText editText) {
        boolean isValidInput = true;
        if (!Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches()) {
            editText.setError(getResources().getString(R.string.activity_login_email_invalid));
            isValidInput = false;
        }
        return isValidInput;
    }

    /**
     * super is not called, so Back never just finishes this activity; the two flags clear the
     * whole task and start LoginActivity as its only activity.
     */
    @Override
    public void onBackPressed() {
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Back to Login Before Reset", "Tap", "<"));
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Reset Password", "Tap", "Next"));

        // Same short-circuit as login: an empty email stops before the pattern check, so only one
        // error shows at a time.
        if (NetworkUtil.getConnectivityStatus(getBaseContext()) == NetworkUtil.TYPE_NOT_CONNECTED)
            Toast.makeText(getBaseContext(), getResources().getString(R.string.activity_login_offline), Toast.LENGTH_SHORT).show();
        else if (!validateInput(emailInput, "email") && isValidEmail(emailInput)) {
            // Disabled so repeated taps can't send more reset requests while one is in flight.
            resetPassword.setEnabled(false);
            Email email = new Email(emailInput.getText().toString());
            final Activity activity = this;
            // success reads neither of its arguments, which is why failure can call success(null,
            // null).
            ForbesApplication.getClient().getUserService().resetPassword(email, new Callback<Response>() {
                @Override
                public void success(final Response result, Response response) {
                    Utils.showOkDialog(activity, LoginNeedPasswordActivity.this.getString(R.string.activity_login_need_password_confirmation), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Back to Login After Reset", "Tap", "Back to Login"));
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failure whose cause text contains java.io.EOFException is handed to
                    // success and shows the confirmation; for example a cause of
                    // java.io.EOFException returns here, while any other cause falls through
                    // below.
                    if (error.getCause() != null && error.getCause().toString().contains("java.io.EOFException")) {
                        success(null, null);
                        return;
                    }

                    // The dialog is skipped if the activity is already finishing. Other failures
                    // show the same confirmation text as success, so the user sees no difference;
                    // only the tracked label changes.
                    if (activity != null && !activity.isFinishing()) {
                        Utils.showOkDialog(activity, LoginNeedPasswordActivity.this.getString(R.string.activity_login_need_password_confirmation), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Logout Selected", "Tap", "Back to Login"));
                                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_password);
        getSupportActionBar().hide();
        getWindow().setBackgroundDrawableResource(R.drawable.activity_login_background);
        emailInput = (EditText) findViewById(R.id.activity_need_password_email);
        emailInput.setOnFocusChangeListener(this);
        resetPassword = (Button) findViewById(R.id.activity_need_password_button);
        resetPassword.setOnClickListener(this);
    }

    /**
     * Only emailInput registers this listener, so no view id check is needed.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus)
            ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Need Password Email TextField", "Focus", "Email Address"));
    }
}
