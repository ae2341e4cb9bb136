/*
 * ReplacementSpan that reports its width to layout in getSize and paints in draw with the same
 * measurement, so the chip fills exactly the space it claimed. draw borrows the shared Paint and
 * restores its colour afterwards, so the text that follows isn't tinted.
 */
package com.tellatro.under30.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text as a chip: the text colour on a rounded rectangle of the background colour.
 */
public class InterestSpan extends ReplacementSpan {

    private static final float PADDING = 12;
    private static final float RADIUS = 8;

    private int backgroundColor;
    private int textColor;

    public InterestSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Example: text that measures 50 pixels gives 50 + 24 = 74. fm is left untouched, so the
        // line keeps the font's own height.
        return Math.round(paint.measureText(text, start, end) + 2 * PADDING);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        int oldColor = paint.getColor();
        RectF rect = new RectF(x, top, x + paint.measureText(text, start, end) + 2 * PADDING, bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, RADIUS, RADIUS, paint);
        paint.setColor(textColor);
        // Starting at x + PADDING leaves equal padding on both sides of the text.
        canvas.drawText(text, start, end, x + PADDING, y, paint);
        paint.setColor(oldColor);
    }
}
