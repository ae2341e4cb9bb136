/*
 * Spinner whose click opens an AlertDialog listing its adapter's items, in place of the usual
 * dropdown. Choosing an item sets the selection, posts a DirectoryFragment.QueryState for the
 * matching DirectoryFilter category on the application bus, closes the dialog and unregisters the
 * spinner. Subclasses override sendEvent to handle the chosen index another way. When a button was
 * given, dismissing the dialog sets its carat_up drawable.
 */
package com.tellatro.under30.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.squareup.otto.Bus;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.DirectoryFilter;
import com.tellatro.under30.fragment.DirectoryFragment;
import com.tellatro.under30.utils.Utils;

public class DialogSpinner extends Spinner {

    private Bus bus = ForbesApplication.getBus();
    private Button mButton;

    public DialogSpinner(Context context) {
        super(context);
        // Each instance registers with the bus when created. It unregisters only after an item is
        // chosen, so dismissing the dialog without a choice leaves it registered.
        bus.register(this);
    }

    public DialogSpinner(Context context, Button button) {
        super(context);
        bus.register(this);
        mButton = button;

    }

    public Bus getBus() {
        return bus;
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder filterDialog = new AlertDialog.Builder(getContext())
                .setAdapter((ListAdapter) getAdapter(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelection(which);
                        sendEvent(which);
                        dialog.dismiss();
                        unregister();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mButton != null) {
                            // Runs on every dismissal, after a choice or not, because it is a
                            // dismiss listener rather than part of onClick.
                            Utils.setCompoundDrawable(mButton, R.drawable.carat_up);
                        }
                    }
                });

        AlertDialog dialog = filterDialog.create();
        dialog.show();
        return true;
    }

    protected void sendEvent(int which) {
        // which is the clicked row's position in the dialog list and is used directly as the
        // category index.
        DirectoryFilter.CategoryFilter state = DirectoryFilter.getCategoryByIndex(which);
        sendState(state);
    }

    public void sendState(DirectoryFilter.CategoryFilter categoryFilter) {
        bus.post(new DirectoryFragment.QueryState(categoryFilter));
    }

    protected void unregister() {
        bus.unregister(this);
    }

}
