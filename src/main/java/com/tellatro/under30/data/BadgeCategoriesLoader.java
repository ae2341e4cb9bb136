/*
 * Category loader for the badge filter type: the base constructor calls loadCategories, which
 * fills the badge categories in DirectoryFilter, and create builds one for an activity.
 */
package com.tellatro.under30.data;

import android.app.Activity;

import com.tellatro.under30.adapter.DirectoryFilter;

public class BadgeCategoriesLoader extends CategoriesLoader{
    protected BadgeCategoriesLoader(Activity activity) {
        super(activity, DirectoryFilter.FilterType.BADGES);
    }

    public static BadgeCategoriesLoader create(Activity activity) {
        return new BadgeCategoriesLoader(activity);
    }


    public void loadCategories() {
        DirectoryFilter.setBadgeCategories();
    }

}
