package com.tellatro.under30.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.d_2;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.c.b.b_2;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.DirectoryFilter;
import com.tellatro.under30.fragment.DirectoryFragment;
import com.tellatro.under30.utils.Utils;

/**
 * A spinner whose tap opens a dialog built from getAdapter() in place of the usual dropdown; the
 * click is always reported as handled.
 */
public class DialogSpinner extends Spinner {

    private b_2 bus = ForbesApplication.getBus();
    private Button mButton;

    public DialogSpinner(Context context) {
        super(context);
        bus.a(this);
    }

    public DialogSpinner(Context context, Button button) {
        super(context);
        bus.a(this);
        mButton = button;

    }

    public b_2 getBus() {
        return bus;
    }

    @Override
    public boolean performClick() {
        d_2.a_2 filterDialog = new d_2.a_2(getContext())
                .a((ListAdapter) getAdapter(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selection is set before sendEvent runs. unregister() runs only after
                        // an item is picked, not when the dialog is cancelled.
                        setSelection(which);
                        sendEvent(which);
                        dialog.dismiss();
                        unregister();
                    }
                })
                .a(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // This runs on every dismissal, picked or not, and restores the up carat
                        // only when a button was given.
                        if (mButton != null) {
                            Utils.setCompoundDrawable(mButton, R.drawable.carat_up);
                        }
                    }
                });

        d_2 dialog = filterDialog.b();
        dialog.show();
        return true;
    }

    /**
     * Subclasses override this to handle the picked index differently. By default it sends a
     * QueryState for the category at that index.
     */
    protected void sendEvent(int which) {
        DirectoryFilter.CategoryFilter state = DirectoryFilter.getCategoryByIndex(which);
        sendState(state);
    }

    public void sendState(DirectoryFilter.CategoryFilter categoryFilter) {
        bus.c(new DirectoryFragment.QueryState(categoryFilter));
    }

    protected void unregister() {
        bus.b(this);
    }

}
