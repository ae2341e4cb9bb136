/*
 * Lists the names of every Subscription stored in Realm and opens EventFeedActivity for the one
 * tapped. subscriptionList backs the ArrayAdapter; onCreate builds the adapter first, then
 * loadListData appends the names and notifies it. onItemClick maps the tapped position straight
 * back into the same RealmResults, which works because names were appended in that result's
 * iteration order.
 */
package com.tellatro.under30.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.Subscription;

import io.realm.RealmResults;

import java.util.ArrayList;

public class ContentTrackActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    // ===========================================================
    // Fields
    // ===========================================================
    private ArrayList<String> subscriptionList = new ArrayList<>();
    private ArrayAdapter adapter;
    /**
     * Kept after loading so a tapped row can be turned back into its Subscription.
     */
    private RealmResults<Subscription> subscriptions;

    // Load subscription list from realm
    private void loadListData() {

        // No filter or sort, so every stored Subscription is listed in the order Realm returns
        // them.
        subscriptions = ForbesApplication.getRealm().where(Subscription.class).findAll();
        for (Subscription s : subscriptions) {
            subscriptionList.add(s.getName());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_listview);
        ListView list = (ListView) findViewById(R.id.more_list);
        // Created before loadListData runs, since that method calls notifyDataSetChanged on it.
        adapter = new ArrayAdapter(getApplicationContext(),
                R.layout.list_item_textview, subscriptionList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        loadListData();
    }

    // ===========================================================
    // Callbacks
    // ===========================================================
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is also the index into subscriptions, because each name was appended
        // in the same order.
        Subscription subscription = subscriptions.get(position);
        Intent intent = new Intent(this, EventFeedActivity.class);
        // The feed gets the under30 flag plus the subscription's name and value as its event name
        // and event type.
        intent.putExtra("under30", true);
        intent.putExtra("event_name", subscription.getName());
        intent.putExtra("event_type", subscription.getValue());
        startActivity(intent);
    }
}
