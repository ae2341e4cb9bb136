/*
 * Picasso Transformation that draws the source onto a new ARGB bitmap of the same size through a
 * colour filter, then recycles the source.
 */
package com.tellatro.under30.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.squareup.picasso.Transformation;

/**
 * Tints an icon: every pixel takes the colour and keeps its own alpha.
 */
public class ColorTransformation implements Transformation {

    private int color;

    public ColorTransformation(int color) {
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // SRC_IN keeps each source pixel's alpha and replaces its colour, so transparent pixels
        // stay transparent.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The key carries the colour, so Picasso caches one result per tint; for example, opaque
        // red gives "color(-65536)".
        return "color(" + color + ")";
    }
}
