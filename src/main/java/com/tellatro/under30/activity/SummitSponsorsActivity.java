package com.tellatro.under30.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.tellatro.under30.R;
import com.tellatro.under30.fragment.DirectoryFragment;

/**
 * Hosts DirectoryFragment in the matches layout under the title "Sponsors".
 */
public class SummitSponsorsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
        getSupportActionBar().setTitle("Sponsors");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DirectoryFragment fragment = DirectoryFragment.newInstance();
        // The flag is set on the instance before the fragment is added.
        fragment.setSponsors(true);
        ft.add(R.id.activity_matches_placeholder, fragment, "sponsors");
        ft.commit();
    }
}
