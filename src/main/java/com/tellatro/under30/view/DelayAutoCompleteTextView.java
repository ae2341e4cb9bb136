/*
 * Debounces autocomplete filtering. Each performFiltering call cancels any pending request and
 * schedules a new one, so filtering runs only after the text has stayed unchanged for the delay,
 * 600 ms by default. The delayed message reaches mHandler, which runs the superclass's real
 * filtering on the saved text.
 */
package com.tellatro.under30.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class DelayAutoCompleteTextView extends MultiAutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 600;

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obtainMessage(what, obj) leaves arg1 at 0, so the superclass receives keyCode 0, not
            // the original key.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context) {
        super(context);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DelayAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        // With keystrokes 200 ms apart and a 600 ms delay, each keystroke resets the timer, and
        // only the text from the last one is filtered.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
    }

    /**
     * Delay in milliseconds; it affects messages scheduled after this call.
     */
    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

}
