/*
 * Base for filter category pickers over DirectoryFilter: each subclass fills its categories in
 * loadCategories, which the constructor calls, and initiateDialog then shows them in a
 * DialogSpinner. Choosing an entry from a MAIN loader opens the loader at that index when that
 * loader has another type; otherwise the chosen category is passed to sendState. showDialog is a
 * separate path that shows a FilterDialog fragment.
 */
package com.tellatro.under30.data;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.widget.ArrayAdapter;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.adapter.DirectoryFilter;
import com.tellatro.under30.view.DialogSpinner;
import com.tellatro.under30.view.FilterDialog;

import io.realm.Realm;

public  abstract class CategoriesLoader {
    protected Realm realm;
    protected ApiClient client;
    protected Activity activity;
    protected DirectoryFilter.FilterType type;
    /**
     * Counts showDialog calls on this instance; the first dialog gets level 1.
     */
    int mStackLevel = 0;

    protected CategoriesLoader(Activity activity, DirectoryFilter.FilterType type) {
        this.realm = ForbesApplication.getRealm();
        this.client = ForbesApplication.getClient();
        this.activity = activity;
        this.type = type;
        // Runs before the subclass constructor body and its field initializers, so overrides must
        // not rely on subclass fields.
        loadCategories();
    }

    protected DirectoryFilter.FilterType getType() {
        return type;
    }

    public void initiateDialog() {
        DialogSpinner spinner = new DialogSpinner(activity) {
            @Override
            protected void sendEvent(int index) {
                if(MainCategoriesLoader.getLoaderByIndex(index) != null && (MainCategoriesLoader.getLoaderByIndex(index).getType() != DirectoryFilter.FilterType.MAIN
                        && getType() == DirectoryFilter.FilterType.MAIN)){
                    MainCategoriesLoader.getLoaderByIndex(index).initiateDialog();
                }else {
                    sendState(DirectoryFilter.getCategoryByIndexAndType(index,getType()));
                }
            }
        };
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, DirectoryFilter.getCategoriesByType(getType())));
        spinner.performClick();
    }



    public abstract void loadCategories();

    public void showDialog() {
        mStackLevel++;
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // Any fragment already shown under the "dialog" tag is removed in the same transaction, so
        // only the new one remains on screen.
        Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        FilterDialog fragment = FilterDialog.newInstance(mStackLevel);
        fragment.show(ft, "dialog");
    }
}
