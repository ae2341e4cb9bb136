/*
 * Loads the directory's location regions. Cached RealmRegion rows go to DirectoryFilter first.
 * Then the active Android region set is fetched, converted into Realm objects inside one
 * transaction, and the filter is rebuilt from Realm. Each region holds a name plus optional state
 * and country lists, wrapped as RegionState and RegionCountry rows. Server failures are only
 * logged to Crashlytics, so the cached regions stay in use.
 */
package com.tellatro.under30.data;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.tellatro.under30.adapter.DirectoryFilter;
import com.tellatro.under30.model.RealmRegion;
import com.tellatro.under30.model.Region;
import com.tellatro.under30.model.RegionCountry;
import com.tellatro.under30.model.RegionData;
import com.tellatro.under30.model.RegionState;
import com.tellatro.under30.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationCategoriesLoader extends CategoriesLoader {

    public LocationCategoriesLoader(Activity activity) {
        super(activity, DirectoryFilter.FilterType.LOCATION);
    }

    public static LocationCategoriesLoader create(Activity activity) {
        return new LocationCategoriesLoader(activity);
    }

    @Override
    public void loadCategories() {
        loadCategoriesFromRealm();
        loadCategoriesFromServer();
    }

    public void loadCategoriesFromRealm() {
        RealmResults locations = realm.where(RealmRegion.class).findAll();
        // The sort happens in place, so the filter receives regions in alphabetical order.
        locations.sort("name");
        if (locations.size() > 0) {
            setCategories(locations);
        }
    }

    public void loadCategoriesFromServer() {
        client.getUserService().getUserRegions(new Callback<RegionData>() {
            @Override
            public void success(final RegionData data, Response response) {
                // The whole list is written in one transaction through r, the Realm handed to
                // execute.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        final RealmList regionList = new RealmList();
                        // With null data or a null region list nothing is written, but
                        // loadCategoriesFromRealm still runs afterwards and re-sends the cached
                        // rows.
                        if (data != null && data.getRegions() != null) {
                            for (int i = 0; i < data.getRegions().size(); i++) {
                                RealmRegion region = new RealmRegion();
                                region.setName(data.getRegions().get(i).getName());

                                String[] states = data.getRegions().get(i).getStates();
                                String[] countries = data.getRegions().get(i).getCountries();

                                // Null or empty arrays leave that list unset. For example, states
                                // {"NY","CA"} with null countries yields a region with two
                                // RegionState rows and no country list.
                                if (states != null && states.length > 0) {
                                    RealmList stateList = new RealmList();
                                    for (String state : data.getRegions().get(i).getStates()) {
                                        stateList.add(new RegionState(state));
                                    }
                                    region.setStates(stateList);
                                }

                                if (countries != null && countries.length > 0) {
                                    RealmList countryList = new RealmList();
                                    for (String country : data.getRegions().get(i).getCountries()) {
                                        countryList.add(new RegionCountry(country));
                                    }
                                    region.setCountries(countryList);
                                }

                                regionList.add(region);
                            }

                            // Copy-or-update keys on the primary key, so cached regions are
                            // updated and any missing from the response remain.
                            r.copyToRealmOrUpdate(regionList);
                        }
                    }
                });

                // Runs after executeTransaction has returned, so the read sees the rows just
                // committed.
                loadCategoriesFromRealm();
            }

            @Override
            public void failure(RetrofitError e) {
                Crashlytics.logException(e);
            }
        });
    }

    public void setCategories(RealmResults locations) {
        final List<Region> list = new ArrayList<>(locations.size());
        Utils.map(locations, new Utils.Map<RealmRegion>() {
            @Override
            public void func(RealmRegion e) {
                // Each RealmRegion is copied into a plain Region holding its name, states and
                // countries before the list goes to DirectoryFilter.setRegions.
                list.add(new Region(e.getName(), e.getStates(), e.getCountries()));
            }
        });
        DirectoryFilter.setRegions(list);
    }
}
