/*
 * Wraps another drawable and draws it shifted upward, so it can sit higher than a compound
 * drawable's usual centered place. State changes are passed to the wrapped drawable; alpha and
 * color filter calls are ignored.
 */
package com.tellatro.under30.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class GravityCompoundDrawable extends StateListDrawable {
    private final Drawable mDrawable;
    private final int pad;

    public GravityCompoundDrawable(Drawable drawable, int pad) {
        mDrawable = drawable;
        this.pad = pad;
    }

    @Override
    public boolean setState(int[] stateSet) {
        return mDrawable.setState(stateSet);
    }

    @Override
    public void draw(Canvas canvas) {
        // The drawable moves up by half the canvas height minus a third of its right bound plus
        // pad: with canvas height 60, right 30 and pad 4 it moves up by 30 - 14 = 16 pixels.
        int height = canvas.getHeight() / 2;
        int width = mDrawable.getBounds().right;
        int diff = (width / 3) + pad;
        
        canvas.save();
        canvas.translate(0, -height + diff);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Empty
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Empty
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.UNKNOWN;
    }
}
