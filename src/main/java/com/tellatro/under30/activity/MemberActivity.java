/*
 * Hosts a member profile and keeps its action bar title right. onCreate shows a default title
 * first. setActionBarTitle then replaces it with the name passed in the intent or, when only a
 * user id is passed, with the full name fetched from the user service. The edit-profile menu
 * appears only when the passed id is the current user's.
 */
package com.tellatro.under30.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.fragment.MemberFragment;
import com.tellatro.under30.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MemberActivity extends AppCompatActivity {

    /**
     * The name extra takes priority over the id extra. With neither extra, the default title set
     * in onCreate stays, and a failed fetch sets the default title again.
     */
    private void setActionBarTitle() {
        if (getIntent().hasExtra(MemberFragment.INTENT_USER_NAME)) { //name already known, no request needed
            showActionBarTitle(getIntent().getStringExtra(MemberFragment.INTENT_USER_NAME));
        } else if (getIntent().hasExtra(MemberFragment.INTENT_USER_ID)) {
            String userId = getIntent().getStringExtra(MemberFragment.INTENT_USER_ID);
            ForbesApplication.getClient().getUserService().getUser(userId, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    showActionBarTitle(user.getFullName());
                }

                @Override
                public void failure(RetrofitError error) {
                    showActionBarTitle(getResources().getString(R.string.member_profile_actionbar_title));
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_profile);
        showActionBarTitle(getResources().getString(R.string.member_profile_actionbar_title));
        setActionBarTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Compares the id extra with the current user's id, ignoring case; with no id extra the
        // profile counts as someone else's.
        boolean isMyProfile = getIntent().hasExtra(MemberFragment.INTENT_USER_ID) &&
                              getIntent().getStringExtra(MemberFragment.INTENT_USER_ID)
                                         .equalsIgnoreCase(ForbesApplication.getClient().getCurrentUser().getId());

        if (isMyProfile) {
            getMenuInflater().inflate(R.menu.menu_my_profile, menu);
            return true;
        }

        // Returning false keeps the menu from being shown for other members.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_edit_profile:
                startActivity(new Intent(this, EditProfileActivity.class));
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Also turns on the up arrow, whose home item onOptionsItemSelected handles by finishing the
     * screen. Does nothing when there is no action bar.
     */
    public void showActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }
    }
}
