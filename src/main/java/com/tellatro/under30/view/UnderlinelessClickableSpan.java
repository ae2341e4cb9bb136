/*
 * Clickable text span that forwards taps to the hosting view's click listener and draws its text
 * without the usual underline.
 */
package com.tellatro.under30.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class UnderlinelessClickableSpan extends ClickableSpan {

    @Override
    public void onClick(View widget) {
        widget.callOnClick();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
