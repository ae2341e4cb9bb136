package com.tellatro.under30.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.event.TabDragEvent;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Every move seen while deciding whether to intercept hands a new TabDragEvent to
        // getBus().post. The result is always left to ViewPager.
        if(ev.getAction() == MotionEvent.ACTION_MOVE)
            ForbesApplication.getBus().post(new TabDragEvent());

        return super.onInterceptTouchEvent(ev);
    }

}
