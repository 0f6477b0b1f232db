/*
 * Declares five callbacks, each taking a target view and an int type, for starting, accepting,
 * progressing, consuming and stopping a scroll.
 */
package app.ui;

import android.view.View;

public interface ScrollChildCallbacks {

    boolean onStartScroll(View child, View target, int axes, int type);

    void onAcceptScroll(View child, View target, int axes, int type);

    void onStopScroll(View target, int type);

    void onScrollProgress(
            View target,
            int dxConsumed,
            int dyConsumed,
            int dxUnconsumed,
            int dyUnconsumed,
            int type);

    void onScrollConsumed(View target, int dx, int dy, int[] consumed, int type);
}
