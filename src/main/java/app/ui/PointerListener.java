package app.ui;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Receives a drag from GestureDetectorBase: each position together with the previous one, then
 * the release velocity (px/s) through onScrollBy.
 */
public interface PointerListener {
    void onScrollBy(float dx, float dy);
    void onTouchDrag(MotionEvent e, float x, float y, PointF offset);
}
