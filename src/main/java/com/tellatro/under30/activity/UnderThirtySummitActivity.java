/*
 * Shows a list of summit menu entries and opens the screen or link that a tap names. onCreate adds
 * Agenda first. Content Tracks follows for VIP users when at least one Subscription is stored,
 * then Sponsors when the summit sponsor flag is set. Last comes one entry per key saved in the
 * SUMMIT_LINKS preferences. position counts the fixed entries, so link entries always start at
 * that index. Taps are dispatched on the lowercased label, and any other label is opened as a URL
 * from optionsMap.
 */
package com.tellatro.under30.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.Options;
import com.tellatro.under30.model.Subscription;
import com.tellatro.under30.utils.Utils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnderThirtySummitActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final int AGENDA = 0;
    private static final int SPONSORS = AGENDA + 1;

    private ArrayList<String> optionsList = new ArrayList<>();
    private HashMap<String, String> optionsMap = new HashMap<>();
    private ArrayAdapter<String> adapter;

    /**
     * Index where link entries start: 1 after Agenda, raised by one for each optional entry. With
     * both Content Tracks and Sponsors it is 3, so links occupy index 3 onward.
     */
    private int position = SPONSORS;

    private void checkContentTracks() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (Utils.isVipUser(prefs)) {
            Realm realm = ForbesApplication.getRealm();
            // A VIP user with no Subscription rows gets no Content Tracks entry, and position is
            // unchanged.
            if (realm.where(Subscription.class).findAll().size() == 0) {
                return;
            }
            optionsList.add("Content Tracks");
            ++position;
        }
    }

    private void checkFeatureFlagToAddSponsors() {
        Realm realm = ForbesApplication.getRealm();
        FeatureFlags flags = realm.where(FeatureFlags.class).findFirst();
        if (flags != null && flags.isSummitSponsorFlag()) {
            optionsList.add("Sponsors");
            ++position;
        }
    }

    private Options getSummitLinks() {
        Options options = new Options();
        HashMap<String, String> links = new HashMap<>();
        SharedPreferences pref = getSharedPreferences("SUMMIT_LINKS", Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = pref.getAll();
        for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
            // Each value is turned into text with toString, so a non-string preference still
            // yields a string entry.
            String value = entry.getValue().toString();
            String key = entry.getKey();
            links.put(key, value);
        }
        options.setSummitLinks(links);
        return options;
    }

    private void loadSummitLinks() {
        Options options = getSummitLinks();
        setSummitAdapter(options);
    }

    /**
     * Returns true when there are no links and nothing changed, false after the link entries were
     * rebuilt.
     */
    private boolean setSummitAdapter(Options options) {
        boolean result = false;
        if ((options != null) && options.getSummitLinks() != null
                && (options.getSummitLinks().keySet().size() != 0)) {
            optionsMap.clear();
            // Everything from position on is removed first, so repeated calls replace the links
            // instead of appending duplicates, while the fixed entries before position stay.
            for (int i = optionsList.size() - 1; i >= position; i--) {
                optionsList.remove(i);
            }
            // HashMap order is unspecified, so the links appear in no fixed order.
            for (String key : options.getSummitLinks().keySet()) {
                optionsList.add(key);
                optionsMap.put(key, options.getSummitLinks().get(key));
            }
            adapter.notifyDataSetChanged();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_listview);
        ListView optionsListView = (ListView) findViewById(R.id.more_list);
        adapter = new ArrayAdapter<>(getApplicationContext(),
                R.layout.list_item_textview, optionsList);

        optionsListView.setAdapter(adapter);
        optionsListView.setOnItemClickListener(this);
        // Agenda is added before the optional entries so it sits at index 0 and position starts
        // one past it.
        optionsList.add("Agenda");
        checkContentTracks();
        checkFeatureFlagToAddSponsors();
        loadSummitLinks();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        // A link key whose lowercased text equals a fixed label opens that screen instead of its
        // URL.
        switch (optionsList.get(position).toLowerCase()) {
            case "agenda":
                ForbesApplication.getDefaultTracker()
                        .send(Utils.getEventBuilder("Agenda Selected", "Tap", "Agenda"));
                intent = new Intent(this, EventFeedActivity.class);
                intent.putExtra(EventFeedActivity.UNDER_30, true);
                break;
            case "sponsors":
                intent = new Intent(this, SummitSponsorsActivity.class);
                break;
            case "content tracks":
                intent = new Intent(this, ContentTrackActivity.class);
                break;
            default:
                // Link entries are looked up by label in optionsMap, which setSummitAdapter fills
                // alongside optionsList.
                String key = optionsList.get(position);
                String url = optionsMap.get(key);
                ForbesBrowser.openUrl(this, url);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
