/*
 * Lets an implementer look at a touch event and return whether it intercepts that event.
 */
package app.ui;

import android.view.MotionEvent;

public interface TouchInterceptor {
    boolean interceptTouchEvent(MotionEvent event);
}
