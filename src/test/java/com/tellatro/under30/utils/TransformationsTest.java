/*
 * Checks two bitmap transformations on real pixels. CircleTransform crops the centred square of a
 * wider bitmap into a circle with transparent corners. ColorTransformation tints drawn pixels and
 * keeps transparent ones. Both must recycle their input bitmap.
 */
package com.tellatro.under30.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric draw actual pixels, which the `getPixel` checks depend
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformationsTest {

    @Test
    public void circleCropsTheCentredSquareAndClearsItsCorners() {
        // A 40x20 source gives a 20x20 square taken from x 10 to 30. The blue marker at (15,10)
        // therefore lands at (5,10), and the centre (10,10) stays red.
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        source.setPixel(15, 10, Color.BLUE);

        Bitmap circle = new CircleTransform().transform(source);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        assertTrue(source.isRecycled());
        assertEquals(20, circle.getWidth());
        assertEquals(20, circle.getHeight());
        assertEquals(Color.BLUE, circle.getPixel(5, 10));
        assertEquals(Color.RED, circle.getPixel(10, 10));
        // All four corners lie outside the inscribed circle, so each must have alpha 0.
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(0, Color.alpha(circle.getPixel(19, 0)));
        assertEquals(0, Color.alpha(circle.getPixel(0, 19)));
        assertEquals(0, Color.alpha(circle.getPixel(19, 19)));
    }

    @Test
    public void colorTintsOpaquePixelsAndKeepsTransparentOnes() {
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Only one pixel is drawn. The rest of a new ARGB_8888 bitmap is transparent, and the tint
        // must leave it that way.
        icon.setPixel(1, 1, Color.BLACK);

        Bitmap tinted = new ColorTransformation(Color.GREEN).transform(icon);

        assertTrue(icon.isRecycled());
        assertEquals(Color.GREEN, tinted.getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, tinted.getPixel(3, 3));
    }
}
