/*
 * An abstract base for support-library fragments that gives subclasses a protected
 * FragmentActivity field; onAttach only forwards to the superclass.
 */
package com.tellatro.under30.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {

    protected FragmentActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
