/*
 * Shows the community guidelines with no title bar and with the back button ignored, so the segue
 * button is the only way to leave. Tapping it logs an analytics event, then opens
 * EditProfileActivity with extras asking it to enable its back button and to complete onboarding
 * when it finishes, and closes this screen.
 */
package com.tellatro.under30.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.utils.Utils;

public class CommunityGuidelinesActivity extends Activity implements View.OnClickListener {

    // ===========================================================
    // Constants
    // ===========================================================
    private static final String ENABLE_BACK_BUTTON = "enableBackButton";
    private static final String ON_BOARDING_COMPLETE_ON_FINISH = "onBoardingCompleteOnFinish";

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public void onBackPressed() {
        // do nothing - don't allow the user to press back button
    }

    // ===========================================================
    // Callbacks
    // ===========================================================
    @Override
    public void onClick(View v) {
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Dismiss Welcome", "Tap", "X"));
        // Both flags are passed as true under the keys declared above.
        Intent editProfile = new Intent(this, EditProfileActivity.class);
        editProfile.putExtra(ENABLE_BACK_BUTTON, true);
        editProfile.putExtra(ON_BOARDING_COMPLETE_ON_FINISH, true);
        startActivity(editProfile);
        // Finishing here keeps the guidelines screen off the back stack once the profile screen
        // opens.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_guidelines);

        Typeface oswaldBoldTypeface = ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD);
        // Set the Oswald bold font to the following text fields.
        TextView [] tvBold = {((TextView) findViewById(R.id.activity_guidelines_title)),
                ((TextView) findViewById(R.id.activity_guidelines_subtitle)),
                ((TextView) findViewById(R.id.activity_guidelines_comm_guidelines)),
                ((TextView) findViewById(R.id.activity_guidelines_segueway))};

        // Applies the bold typeface to the title, subtitle, guidelines text and segue label.
        for(int i = 0; i < tvBold.length; i++){
            tvBold[i].setTypeface(oswaldBoldTypeface);
        }

        findViewById(R.id.activity_guidelines_segueway_button).setOnClickListener(this);
    }
}
