/*
 * Picasso Transformation that makes a circular image. It crops the centre square, then paints it
 * through a BitmapShader onto a new ARGB bitmap as an anti-aliased circle, and it recycles every
 * bitmap it doesn't return.
 */
package com.tellatro.under30.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops the image to the largest centred circle; outside the circle the result is transparent.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Example: a 300x200 source gives size 200, x 50 and y 0, so the crop keeps the middle 200
        // columns.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return source itself when the crop covers it all, so source is recycled
        // only when it differs, to avoid recycling square too early.
        if (square != source) {
            source.recycle();
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(square, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        square.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle";
    }
}
