/*
 * LineBackgroundSpan that is called once per line. It measures the line's text from start to end
 * and fills a rectangle from the left edge to the end of that text, grown by padding on every
 * side. It saves and restores the Paint colour so the text drawn afterwards keeps its own colour.
 */
package com.tellatro.under30.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * Paints a background of the colour behind the spanned text of each line, reaching padding pixels
 * past the text on every side.
 */
public class PaddingBackgroundColorSpan implements LineBackgroundSpan {

    private int backgroundColor;
    private int padding;

    public PaddingBackgroundColorSpan(int backgroundColor, int padding) {
        this.backgroundColor = backgroundColor;
        this.padding = padding;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int start, int end, int lineNumber) {
        int oldColor = paint.getColor();
        float width = paint.measureText(text, start, end);
        paint.setColor(backgroundColor);
        // Example: left 10, width 80 and padding 4 give a rectangle from x 6 to x 94, reaching 4
        // pixels above top and below bottom.
        canvas.drawRect(left - padding, top - padding, left + width + padding, bottom + padding, paint);
        paint.setColor(oldColor);
    }
}
