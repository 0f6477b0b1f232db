/*
 * Gesture detector driven by an OverScrollFlingController, which it holds as its listener and also
 * reaches through the inherited controller field. A long press is cancelled while the controller
 * is animating. When a scroll ends with no animation running and the target overscrolled, the
 * controller releases at the start or end edge depending on edgeState bits. Hit testing returns
 * the controller only when it agrees a scroll can start.
 */
package app.ui;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public final class TouchGestureDetector extends GestureDetectorBase {
  public OverScrollFlingController listener;
  public boolean enabled = true;
  
  public TouchGestureDetector(Context context, OverScrollFlingController listener) {
    super(context, listener);
    this.listener = listener;
  }
  
  @Override
  public final boolean consumeLongPress() {
    boolean consumed = false;
    // With no listener nothing is consumed; otherwise resetState runs after every long press,
    // whether or not it was cancelled.
    if (listener != null) {
      boolean animating = ((OverScrollFlingController) controller).isAnimating(true);
      if (animating && longPressTarget != null) {
        ((ScrollHelper) longPressTarget).view.cancelLongPress();
        consumed = true;
      }
  
      listener.resetState();
    }
    return consumed;
  }

  @Override
  public final void handleScrollEnd() {
    if (!((OverScrollFlingController) controller).isAnimating(false)) {
      OverScrollFlingController controller = (OverScrollFlingController) this.controller;
      if (controller.target instanceof ScrollHelper) {
        ScrollHelper scrollHelper = (ScrollHelper) controller.target;
        // A zero overscroll distance means there is nothing to release.
        final int overscrollDistance = scrollHelper.overscrollDistance;
        final int edgeState = scrollHelper.edgeState;
        if (overscrollDistance != 0) {
          // Bit 2 is tested first and wins; an end release needs bit 0x20 with bit 1 clear.
          // Example: edgeState 0x22 releases the start, while 0x21 releases nothing.
          if ((edgeState & 2) != 0) {
            controller.releaseStart(false);
          } else if ((edgeState & 0x20) != 0 && (edgeState & 1) == 0) {
            controller.releaseEnd();
          }
        }
      }
    }
  }

  @Override
  public final PointerListener findHitView(MotionEvent event, PointF coords, float x, float y) {
    return controller.canStartScroll(event, coords, x, y) ? controller : null;
  }

  @Override
  public final void onLongPressEnd() {}
}
