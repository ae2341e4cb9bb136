/*
 * Keeps the directory's industry category names in step with the server. Cached Category rows in
 * Realm are shown first; then a server fetch is written into Realm and the names are rebuilt from
 * Realm. DirectoryFilter.setCategories can therefore run twice per load, once from cache and once
 * after the refresh.
 */
package com.tellatro.under30.data;

import android.app.Activity;

import com.tellatro.under30.adapter.DirectoryFilter;
import com.tellatro.under30.model.Category;
import com.tellatro.under30.utils.Utils;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IndustryCategoriesLoader extends CategoriesLoader {

    public IndustryCategoriesLoader(Activity activity) {
        super(activity, DirectoryFilter.FilterType.INDUSTRY);
    }

    public static IndustryCategoriesLoader create(Activity activity) {
        return new IndustryCategoriesLoader(activity);
    }

    @Override
    public void loadCategories() {
        // The cache comes first so the filter has names before the network answers; the server
        // callback later replaces them.
        loadCategoriesFromRealm();
        loadCategoriesFromServer();
    }

    public void loadCategoriesFromRealm() {
        RealmResults industries = realm.where(Category.class).findAll();
        industries.sort("name");
        // An empty cache leaves the filter's current categories untouched instead of clearing
        // them.
        if (industries.size() > 0) {
            setCategories(industries);
        }
    }

    public void loadCategoriesFromServer() {
        client.getUserService().getUserCategories(new Callback<List<Category>>() {
            @Override
            public void success(List<Category> categories, Response response) {
                realm.beginTransaction();
                // Rows whose primary key matches are updated and new ones are added; rows absent
                // from the response stay in Realm.
                realm.copyToRealmOrUpdate(categories);
                realm.commitTransaction();
                loadCategoriesFromRealm();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure only the trace is printed, so the names already set from cache
                // remain.
                error.printStackTrace();
            }
        });
    }

    public void setCategories(RealmResults industries) {
        final List<String> list = new ArrayList<String>(industries.size());
        Utils.map(industries, new Utils.Map<Category>() {
            @Override
            public void func(Category category) {
                list.add(category.getName());
            }
        });
        DirectoryFilter.setCategories(list);
    }
}
