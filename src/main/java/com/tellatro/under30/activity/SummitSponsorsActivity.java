/*
 * Shows the directory screen in sponsors mode under the title Sponsors, and reuses a restored
 * DirectoryFragment tagged "sponsors" if one exists.
 */
package com.tellatro.under30.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.tellatro.under30.R;
import com.tellatro.under30.fragment.DirectoryFragment;

public class SummitSponsorsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
        getSupportActionBar().setTitle("Sponsors");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A fragment restored with the saved state is kept; its flag is not saved, so it is set
        // again.
        DirectoryFragment fragment = (DirectoryFragment) getSupportFragmentManager().findFragmentByTag("sponsors");
        if (fragment == null) {
            fragment = DirectoryFragment.newInstance();
            ft.add(R.id.activity_matches_placeholder, fragment, "sponsors");
        }
        // Set before commit, so a newly added fragment already has the flag when it is attached.
        fragment.setSponsors(true);
        ft.commit();
    }
}
