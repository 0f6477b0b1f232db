package app.ui;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Receives scroll deltas, and drag positions together with the current offset.
 */
public interface PointerListener {
    void onScrollBy(float dx, float dy);
    void onTouchDrag(MotionEvent e, float x, float y, PointF offset);
}
