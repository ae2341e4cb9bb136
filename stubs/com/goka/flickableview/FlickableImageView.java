// Stand-in for FlickableView's FlickableImageView (com.goka.flickableview): an ImageView that
// follows a vertical drag and tells its listener when the drag starts and when the image is
// flicked away (a fling faster than the system's minimum, mostly up or down). A drag that ends
// without a fling puts the image back.
package com.goka.flickableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class FlickableImageView extends ImageView {

    public interface OnFlickableImageViewFlickListener {
        void onStartFlick();

        void onFinishFlick();
    }

    private OnFlickableImageViewFlickListener flickListener;
    private GestureDetector gestureDetector;
    private boolean dragging;
    private boolean flicked;

    public FlickableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlickableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final int minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragging) {
                    dragging = true;
                    if (flickListener != null) {
                        flickListener.onStartFlick();
                    }
                }
                setTranslationY(e2.getRawY() - e1.getRawY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityY) > minFlingVelocity && Math.abs(velocityY) > Math.abs(velocityX)) {
                    flicked = true;
                    if (flickListener != null) {
                        flickListener.onFinishFlick();
                    }
                }
                return true;
            }
        });
    }

    public void setOnFlickListener(OnFlickableImageViewFlickListener listener) {
        flickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!flicked) {
                setTranslationY(0);
            }
            dragging = false;
            flicked = false;
        }
        return true;
    }
}
