/*
 * Map fragment that lays a transparent, full-size frame over the map view, so every touch reaches
 * the frame's dispatchTouchEvent first. A listener set through setListener is told of each press
 * and each release, and the event then goes on through normal dispatch. With no listener, the
 * frame consumes every touch and shows a dialog asking for Google Play Services. setRetainInstance
 * keeps this fragment object, and so mListener, across configuration changes.
 */
package com.tellatro.under30.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tellatro.under30.utils.Utils;
import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
                             final Bundle savedInstanceState) {

        View layout = super.onCreateView(inflater, parent, savedInstanceState);
        // The root returned by super.onCreateView must be a ViewGroup for the cast. The frame is
        // added last, so it is the top child and is offered touches before the map.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) layout).addView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    /**
     * Null until setListener is called; while null, the overlay blocks all interaction with the
     * map.
     */
    private OnTouchListener mListener;

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            boolean result = false;

            // With no listener, each touch shows the dialog once, on its down event, and every
            // event is consumed, so the map never receives it.
            if(mListener == null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) Utils.showOkDialog(getContext(), "Please download Google Play Services to use this feature.");
                // Returning true marks the event as handled, which keeps it from the map.
                result = true;
            } else {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                       mListener.onTouch();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Map is released
                       mListener.onTouch();
                        break;

                    default:
                        break;
                }

                // The listener has already been called, so dispatch now continues as a plain
                // FrameLayout would. This lets the map still react to the gesture.
                result = super.dispatchTouchEvent(event);
            }

            return result;
        }
    }

    public interface OnTouchListener
    {
        void onTouch();
    }
}
