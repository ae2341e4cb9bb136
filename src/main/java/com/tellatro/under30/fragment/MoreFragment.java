/*
 * Builds the More tab menu as a list of text labels and opens the matching screen when a row is
 * tapped. onCreateView assembles the list: optional items come from the stored feature flags and
 * preferences, then My Profile, Settings and About are appended. A tap is routed by comparing the
 * row's text against the same resource strings and preference used to build it, so labels and
 * routing must stay in step. Most branches also send an analytics event before the activity
 * starts.
 */
package com.tellatro.under30.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellatro.under30.BuildConfig;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.AboutActivity;
import com.tellatro.under30.activity.EventFeedActivity;
import com.tellatro.under30.activity.JobListingActivity;
import com.tellatro.under30.activity.MemberServicesActivity;
import com.tellatro.under30.activity.SettingsActivity;
import com.tellatro.under30.activity.TinderActivity;
import com.tellatro.under30.activity.UnderThirtySummitActivity;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.Utils;

import java.util.ArrayList;

/**
 * More Tab - underThirty activity, about activity, profile activity and settings activity
 */
public class MoreFragment extends Fragment {

  /**
   * Text of the most recently tapped row.
   */
  public String label;
  /**
   * Menu labels in display order, rebuilt on every onCreateView.
   */
  public ArrayList<String> list;
  /**
   * Text added for the quick-connect item; onItemSelected matches that item by a prefix of the
   * resource label.
   */
  private String tinderLabel = "Quick Connect";

  /**
   * Reads the first stored FeatureFlags row; with none, no optional items are added. The summit
   * item goes to index 0 and the rest are appended, so with every flag on the list becomes summit,
   * quick connect, job board, events.
   */
  private void checkForFeatureFlag() {
    FeatureFlags featureFlags = ForbesApplication.getRealm()
        .where(FeatureFlags.class)
        .findFirst();

    if (featureFlags == null) {
      return;
    }

    // Add Summit Agenda Menu Item
    if (featureFlags.isForbesSummitAgenda()) {
      SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // The summit name comes from the SUMMIT_NAME preference, with the resource label as
      // fallback; onItemSelected reads the same key so the tap still matches.
      String forbesUnderThirtyLabel = mPrefs.getString("SUMMIT_NAME", getString(R.string.more_under_30_summit_label));
      list.add(0, forbesUnderThirtyLabel);
    }

    // Add Quick Connect Menu Item
    if (featureFlags.isMoreMenuQuickConnect()) {
      list.add(tinderLabel);
    }

    // Add Job Board Menu Item
    if (featureFlags.isMoreMenuJobBoard()) {
      list.add(getString(R.string.more_job_board_label));
    }

    if (featureFlags.isListEvents()) {
      list.add(getString(R.string.more_events_label));
    }
  }

  /**
   * Adds Member Services only for an application id under that package, a memberType exactly
   * "listUnder30" and a locationCountry of "United States" in any letter case. Insertion at index
   * 0 puts it above the summit item.
   */
  private void checkForMemberServices() {
    if (BuildConfig.APPLICATION_ID.startsWith("com.tellatro.under30")) {
      SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      String memberTypeStr = mPrefs.getString("memberType", "");
      String locationCountryStr = mPrefs.getString("locationCountry", "");

      if (memberTypeStr.equals("listUnder30") && locationCountryStr.equalsIgnoreCase("United States")) {
        list.add(0, getString(R.string.more_member_services_label));
      }
    }
  }

  /**
   * Creates the fragment with an empty arguments bundle.
   */
  public static MoreFragment newInstance() {
    MoreFragment fragment = new MoreFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Tries the labels in a fixed order and the first match wins. Quick connect matches any label
   * that starts with its resource text. My Profile opens the member screen itself, and an
   * unmatched label starts nothing.
   */
  private void onItemSelected(Context context, String itemName) {
    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    Intent nextActivity = null;
    if (itemName.equals(mPrefs.getString("SUMMIT_NAME", getString(R.string.more_under_30_summit_label)))) {
      nextActivity = new Intent(context, UnderThirtySummitActivity.class);
      ForbesApplication.getDefaultTracker()
          .send(Utils.getEventBuilder("Events Selected", "Tap", "Under 30 Summit"));
    } else if (itemName.equals(getResources().getString(R.string.more_member_services_label))) {
      nextActivity = new Intent(context, MemberServicesActivity.class);
      ForbesApplication.getDefaultTracker()
          .send(Utils.getEventBuilder("Member Services Selected", "Tap", "Member Services"));
    } else if (itemName.equals(getResources().getString(R.string.more_job_board_label))) {
      nextActivity = new Intent(context, JobListingActivity.class);
      ForbesApplication.getDefaultTracker()
          .send(Utils.getEventBuilder("Job Board Selected", "Tap", "Job Board"));
    } else if (itemName.equals(getResources().getString(R.string.more_events_label))) {
      nextActivity = new Intent(context, EventFeedActivity.class);
      ForbesApplication.getDefaultTracker()
          .send(Utils.getEventBuilder("Events Selected", "Tap", "Events"));
    } else if (itemName.indexOf(getResources().getString(R.string.more_tinder_label)) == 0) {
      ForbesApplication.getDefaultTracker()
          .send(Utils.getEventBuilder("Quick Connect Selected", "Tap", "Quick Connect"));
      nextActivity = new Intent(context, TinderActivity.class);
    } else if (itemName.equals(getResources().getString(R.string.more_my_profile_label))) {
      User user = ForbesApplication.getClient().getCurrentUser();
      Utils.openMemberActivity(context, user.getId(), user.getFullName(), false);
    } else if (itemName.equals(getResources().getString(R.string.more_settings_label))) {
      ForbesApplication.getDefaultTracker()
          .send(Utils.getEventBuilder("Settings Selected", "Tap", "Settings"));
      nextActivity = new Intent(context, SettingsActivity.class);
    } else if (itemName.equals(getResources().getString(R.string.more_about_label))) {
      ForbesApplication.getDefaultTracker()
          .send(Utils.getEventBuilder("About Selected", "Tap", "About"));
      nextActivity = new Intent(context, AboutActivity.class);
    }
    // Stays null for My Profile and for labels that match nothing.
    if (nextActivity != null) {
      context.startActivity(nextActivity);
    }
  }

  private void setTinderLabelBasedOnTenant() {
    tinderLabel = getString(R.string.more_tinder_label);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.generic_listview, container, false);
    ListView listView = (ListView) rootView.findViewById(R.id.more_list);
    rootView.setBackgroundColor(getResources().getColor(R.color.app_detail_background_color));
    listView.setDivider(
        new ColorDrawable(getResources().getColor(R.color.app_detail_separator_view_color)));
    listView.setDividerHeight(1);

    // Rebuilt from scratch so repeated view creation does not duplicate entries.
    list = new ArrayList<>();

    // The order of calling these matters... if these methods add to the list, it adds to top
    checkForFeatureFlag();
    checkForMemberServices();

    // Fixed items go last. With every option on, the order is member services, summit, quick
    // connect, job board, events, My Profile, Settings, About.
    list.add(getString(R.string.more_my_profile_label));
    list.add(getString(R.string.more_settings_label));
    list.add(getString(R.string.more_about_label));

    ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(rootView.getContext(), R.layout.more_list_textview, list) {
          private View v;

          // Reuses a recycled row view when given one and inflates a new row otherwise, then sets
          // only its text.
          @Override public View getView(int position, View convertView, ViewGroup parent) {
            v = convertView;
            if (v == null) {
              LayoutInflater vi =
                  (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              v = vi.inflate(R.layout.more_list_textview, null);
            }
            TextView textView = (TextView) v.findViewById(R.id.more_item_text_view);
            String item = getItem(position);
            textView.setText(item);

            return v;
          }
        };
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's text is the key that onItemSelected routes on.
        label = parent.getItemAtPosition(position).toString();
        onItemSelected(view.getContext(), label);
      }
    });

    return rootView;
  }
}
