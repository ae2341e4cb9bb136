/*
 * Shows a fixed list of app information rows and reacts to taps on the rows that lead elsewhere.
 * The row texts are built when the activity object is created, and the app name is appended to the
 * first row in onCreate. Each tap is passed by row position to onItemSelected. Link rows open a
 * web address taken from resources and report an analytics event. The contact row reports its
 * event and then offers a chooser for sending feedback mail.
 */
package com.tellatro.under30.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellatro.under30.BuildConfig;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.utils.Utils;

public class AboutActivity extends AppCompatActivity {
    /**
     * Runs during the field initialization of options, before onCreate, so it can rely only on
     * static values such as BuildConfig.APPLICATION_ID. It returns one label for the two listed
     * ids and another for any other id.
     */
    public String getPublisherLabel() {
        String publisherLabel;
        final String applicationId = BuildConfig.APPLICATION_ID;
        if (applicationId.equalsIgnoreCase("com.forbesconnect")) {
            publisherLabel = "Sample Publishing Co.";
        } else  if (applicationId.equalsIgnoreCase("com.tellatro.under30")) {
            publisherLabel = "Sample Publishing Co.";
        } else {
            publisherLabel = "Sample Network";
        }
        return publisherLabel;
    }

    /**
     * These constants are row indexes into options. Rows 1 and 2 (version and publisher) have no
     * case, so tapping them does nothing.
     */
    private static final int ABOUT_APP = 0;
    private static final int TERMS_AND_CONDITIONS = 3;
    private static final int PRIVACY_POLICY = 4;
    private static final int CONTACT_US = 5;
    /**
     * The order must match the position constants above, since inserting a row shifts every later
     * index.
     */
    private final String[] options = new String[]{
            "App: ",
            "Version: 2.3.2",
            "Publisher: " + getPublisherLabel(),
            "Terms and Conditions",
            "Privacy Policy",
            "Contact Us"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_listview);

        // Appends the app name to the first row. Because options belongs to this activity
        // instance, each new instance starts again from the bare "App: " label.
        options[0] += getBaseContext().getResources().getString(R.string.appName);

        ListView list = (ListView) findViewById(R.id.more_list);
        list.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.list_item_textview, options));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(view.getContext(), position);
            }
        });
    }

    /**
     * The position comes straight from the list adapter, so it equals the row's index in options.
     */
    public void onItemSelected(Context context, int position) {
        switch (position) {
            case ABOUT_APP:
                ForbesBrowser.openUrl(this, getResources().getString(R.string.app_website));
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder(
                        "App Name Selected",
                        "Tap",
                        "App:"));
                break;
            case TERMS_AND_CONDITIONS:
                ForbesBrowser.openUrl(this, getResources().getString(R.string.terms_and_conditions_link));
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder(
                        "Terms and Conditions Selected",
                        "Tap",
                        "Terms and Conditions"));
                break;
            case PRIVACY_POLICY:
                ForbesBrowser.openUrl(this, getResources().getString(R.string.privacy_policy_link));
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder(
                        "Privacy Policy Selected",
                        "Tap",
                        "Privacy Policy"));
                break;
            case CONTACT_US:
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder(
                        "Contact Us Selected",
                        "Tap",
                        "Contact Us"));

                // CONTACT_US is the last case, so it needs no break. The chooser lets the user
                // pick a mail app, with the recipient and subject taken from resources.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.contact_email)});
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.appName) + " App Feedback");

                startActivity(Intent.createChooser(i, "Send mail..."));
        }
    }

    /**
     * The home button closes this screen instead of navigating to a parent activity, and all other
     * items fall back to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
