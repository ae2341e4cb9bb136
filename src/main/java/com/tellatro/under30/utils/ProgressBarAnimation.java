/*
 * Animation subclass that only drives the bar. On each frame it sets the progress by linear
 * interpolation between from and to.
 */
package com.tellatro.under30.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a progress bar from one value to another over the animation's duration.
 */
public class ProgressBarAnimation extends Animation {

    private ProgressBar progressBar;
    private int from;
    private int to;

    public ProgressBarAnimation(ProgressBar progressBar, int from, int to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Example: from 20, to 80 and interpolatedTime 0.5 give 20 + 60 * 0.5 = 50. The cast
        // truncates, so to is reached only when the time is 1.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
