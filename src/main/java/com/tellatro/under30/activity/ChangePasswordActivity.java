package com.tellatro.under30.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.data.IUserApi;
import com.tellatro.under30.model.UpdatePassword;
import com.tellatro.under30.utils.NetworkUtil;
import com.tellatro.under30.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity for changing a user's password.
 *
 * This activity is pretty straight forward. The user's current password
 * is entered along with a new password and a confirmation of the new
 * password. The update button for the call is then pressed to perform the
 * password update using Retrofit and the outcome is displayed in a
 * dialog box.
 */
public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    // ===========================================================
    // Fields
    // ===========================================================
    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button updateBtn;

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Clears the texts fields
     */
    private void clearTextFields()
    {
        currentPassword.setText("");
        newPassword.setText("");
        confirmPassword.setText("");
    }

    /**
     * Validates the password.
     *
     * At the moment this password must be at least six characters long and
     * must contain at least one numerical digit.
     * @param password password to check
     * @return true if the password is valid, false otherwise
     */
    private boolean isValid(String password){
        boolean isValidPassword = false;

        // String.matches must match the whole string, hence the .* on both sides of the digit
        // class. For example "abc123" passes, while "abcdef" (no digit) and "ab1" (too short)
        // fail.
        if(password.length() >= 6 && password.matches(".*[0-9].*")){
            isValidPassword = true;
        } else {
            // The dialog is shown here, so callers only need to check the result.
            Utils.showOkDialog(this, getString(R.string.change_password_error_invalid_password_strength));
        }

        return isValidPassword;
    }

    // ===========================================================
    // Callbacks
    // ===========================================================
    @Override
    public void onClick(final View view) {

        // Tracked on every tap, including taps that then fail validation.
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Save New Password", "Tap", "Save"));

        // Checks run in a fixed order: current password present, then new and confirmation equal,
        // then strength. The first failure shows its dialog and stops the rest.
        if(currentPassword.getText().length() == 0 ){
            Utils.showOkDialog(this, getString(R.string.change_password_error_enter_current));
            return;
        }

        if(!newPassword.getText().toString().equals(confirmPassword.getText().toString())){
            Utils.showOkDialog(this, getString(R.string.change_password_error_passwords_must_match));
            return;
        }

        if(isValid(newPassword.getText().toString())){
            IUserApi userApi = ForbesApplication.getClient().getUserService();
            String userId = ForbesApplication.getClient().getCurrentUser().getId();
            UpdatePassword updatePassword = new UpdatePassword(currentPassword.getText().toString(),
                    newPassword.getText().toString(),
                    confirmPassword.getText().toString());

            // Connectivity is checked only after validation, so an offline user still sees
            // validation errors first.
            if(NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_NOT_CONNECTED) {
                Utils.showOkDialog(this, getResources().getString(R.string.activity_login_offline));
            } else {
                // Kept because inside the callback "this" refers to the anonymous Callback, not
                // the activity.
                final AppCompatActivity activity = this;

                userApi.updatePassword(userId, updatePassword, new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        Utils.showOkDialog(activity,getString(R.string.change_password_success));
                        // The fields are cleared on success and on failure alike, so a retry means
                        // typing everything again.
                        clearTextFields();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Utils.showOkDialog(activity,getString(R.string.network_change_password));
                        clearTextFields();
                    }
                });
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);
        currentPassword = (EditText) findViewById(R.id.change_password_current_password);
        newPassword = (EditText) findViewById(R.id.change_password_new_password);
        confirmPassword = (EditText) findViewById(R.id.change_password_confirm_password);
        updateBtn = (Button) findViewById(R.id.activity_change_password_button);
        updateBtn.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
