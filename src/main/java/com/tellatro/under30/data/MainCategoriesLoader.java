/*
 * Top-level directory filter loader. It enables the given button and makes each tap send an
 * analytics event and then open the filter dialog. It also keeps a static list of child loaders
 * that other code fetches by index.
 */
package com.tellatro.under30.data;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.adapter.DirectoryFilter;
import com.tellatro.under30.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainCategoriesLoader extends CategoriesLoader {
    private Button showCategories;
    private static List<CategoriesLoader> loaderList;

    public MainCategoriesLoader(Button showCategories, Activity activity) {
        super(activity, DirectoryFilter.FilterType.MAIN);
        this.showCategories = showCategories;
        showCategories.setEnabled(true);
        // The list is static and replaced here, so building a new main loader drops every child
        // added to an earlier one.
        loaderList = new ArrayList<>();
        bindShowCategories();
    }

    private void bindShowCategories() {
        showCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Filter Member Directory", "Tap", "Filter"));
                showDialog();
            }
        });
    }

    public static MainCategoriesLoader create(Button showCategories, Activity activity) {
        return new MainCategoriesLoader(showCategories, activity);
    }

    public static CategoriesLoader getLoaderByIndex(int index) {
        // An index equal to or past the list size yields null rather than an exception.
        return index < loaderList.size() ? loaderList.get(index) : null;
    }

    public void addChildLoader(CategoriesLoader loader) {
        loaderList.add(loader);
    }

    @Override
    public void loadCategories() {
        // Only calls DirectoryFilter.setMainCategories; nothing is read from Realm or the server.
        DirectoryFilter.setMainCategories();
    }
}
