/*
 * Shows the current user's matches. onCreate fetches them from the match service, marks each
 * returned user as a match and saves it locally, and only then adds a DirectoryFragment in matches
 * mode to the placeholder view. If the request fails, no fragment is added and the screen stays
 * empty apart from its title. The home button closes the screen.
 */
package com.tellatro.under30.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.data.IMatchesApi;
import com.tellatro.under30.fragment.DirectoryFragment;
import com.tellatro.under30.model.SavedMatchDirectory;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.realm.RealmUtils;

import io.realm.RealmList;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MatchesActivity extends AppCompatActivity {

    /**
     * Taken from the shared client when the activity object is constructed, before onCreate runs.
     */
    IMatchesApi matchesApi = ForbesApplication.getClient().getMatchService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
        getSupportActionBar().setTitle("Matches");

        matchesApi.getMatched(ForbesApplication.getClient().getCurrentUser().getId(), new Callback<List<SavedMatchDirectory>>() {
            @Override
            public void success(List<SavedMatchDirectory> savedMatchDirectories, Response response) {
                // Each user is saved through a one-element RealmList after being flagged as a
                // match; entries without a user are skipped.
                Utils.each(savedMatchDirectories, new Utils.ItemCallback<SavedMatchDirectory>() {
                    @Override
                    public void func(SavedMatchDirectory item, int index, List<SavedMatchDirectory> list) {
                        if (item.getUser() != null) { //user can be null
                            item.getUser().setIsMatch(true);

                            RealmList users = new RealmList();
                            users.add(item.getUser());
                            RealmUtils.get().save(users);
                        }
                    }
                });


                // The fragment is added only after every user has been saved, inside the success
                // callback.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                DirectoryFragment fragment = DirectoryFragment.newInstance();
                fragment.setIsMatches(true);
                transaction.add(R.id.activity_matches_placeholder, fragment, "matches");
                transaction.commit();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed to the superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
