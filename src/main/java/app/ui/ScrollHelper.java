/*
 * Scrolls a view by keeping a float offset and moving the view to the negated, rounded offset,
 * while it tracks overscroll state and edge glow effects. Touch events go from interceptTouchEvent
 * and onTouch to the GestureDetectorBase. The constructor links that detector back to this helper
 * and registers it, and a detector result of 1 consumes the event. offsetScroll shifts the offset
 * and, when the rounded value on the scrolling axis changes, recomputes edgeState and
 * overscrollDistance; scrollImmediately then applies the move. Edge effects are created on demand
 * and resized on every layout change.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.widget.base.FastLayout;

public abstract class ScrollHelper implements View.OnLayoutChangeListener, TouchInterceptor, View.OnTouchListener, Enablable {
    public OverscrollEffect rightEdge;
    public boolean disallowIntercept;
    public boolean drawOverscroll;
    /**
     * 17 is 1|16, meaning the position is at both the start and the end, with the horizontal
     * orientation bits set to 0.
     */
    public int edgeState = 17;
    public OverscrollEffect topEdge;
    public int orientation;
    public int overscrollDistance;
    public OverscrollEffect bottomEdge;
    public final GestureDetectorBase gestureDetector;
    public final PointF offset = new PointF();
    /**
     * This flag is true only while applyScroll is calling scrollTo.
     */
    public boolean offsetLocked = false;
    public int dragThreshold = 50;
    public int edgeColor = Color.BLACK;
    public OverscrollEffect leftEdge;
    public final View view;

    public ScrollHelper(View view, boolean isHorizontal, GestureDetectorBase gestureDetector) {
        this.view = view;
        try {
            // A failure here is logged and construction continues.
            view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } catch (Throwable t) {
            Log.e("ScrollingHelperBase", "", t);
        }
        if (!this.drawOverscroll) {
            view.setWillNotDraw(false);
        }
        this.gestureDetector = gestureDetector;
        // 4096 flags vertical scrolling, 0 horizontal
        this.orientation = isHorizontal ? 0 : 4096;
        gestureDetector.scrollHelper = this;
        gestureDetector.helperRegistry.register(this);
    }

    /**
     * The view must be a FastLayout, or the cast fails. contentSize is the largest in-range
     * position, and it is 0 when the content is shorter than the view. Example: with
     * content 1000 and view 400, contentSize is 600. An offset of -650 gives position 650, which
     * adds 4|32 and an overscrollDistance of -50.
     */
    public final void updateOverscroll() {
        int contentSize;
        int roundedOffset;
        if (this.orientation == 4096) {
            contentSize = ((FastLayout) this.view).contentHeight - this.view.getHeight();
            roundedOffset = Math.round(this.offset.y);
        } else {
            contentSize = ((FastLayout) this.view).contentWidth - this.view.getWidth();
            roundedOffset = Math.round(this.offset.x);
        }
        contentSize = Math.max(0, contentSize);
        // The offset is the negated scroll position, so a positive offset means the content is
        // pulled past the start. For example, offset 30 gives scrollPos -30, which sets bits 2|64
        // and an overscrollDistance of 30.
        int scrollPos = -roundedOffset;
        int edgeState = this.orientation;
        // Low bits: position against the start, bits 16/32/64: position against the end
        if (scrollPos == 0) {
            edgeState |= 1;
        } else if (scrollPos < 0) {
            edgeState |= 2;
        } else {
            edgeState |= 4;
        }
        if (scrollPos == contentSize) {
            edgeState |= 16;
        } else if (scrollPos > contentSize) {
            edgeState |= 32;
        } else if (scrollPos < contentSize) {
            edgeState |= 64;
        }
        this.edgeState = edgeState;
        // A positive distance means past the start, a negative one past the end, and zero means in
        // range.
        if (scrollPos < 0) {
            this.overscrollDistance = -scrollPos;
        } else if (scrollPos > contentSize) {
            this.overscrollDistance = contentSize - scrollPos;
        } else {
            this.overscrollDistance = 0;
        }
    }

    public final void applyScroll() {
        // For example, an offset of (-12.6, 3.4) rounds to (-13, 3) and scrolls the view to (13,
        // -3).
        int viewDx = -Math.round(this.offset.x);
        int viewDy = -Math.round(this.offset.y);
        this.offsetLocked = true;
        this.view.scrollTo(viewDx, viewDy);
        this.offsetLocked = false;
    }

    public final void initHorizontalEdges() {
        // Both edges are created together, so checking leftEdge alone covers rightEdge.
        if (this.leftEdge == null) {
            this.leftEdge = new OverscrollEffect(this.edgeColor);
            this.rightEdge = new OverscrollEffect(this.edgeColor);
            updateHorizontalEdges();
        }
    }

    public final void initVerticalEdges() {
        // As with the horizontal pair, both effects are made once with edgeColor and sized at
        // once, and later calls do nothing.
        if (this.topEdge == null) {
            this.topEdge = new OverscrollEffect(this.edgeColor);
            this.bottomEdge = new OverscrollEffect(this.edgeColor);
            updateVerticalEdges();
        }
    }

    @Override
    public final boolean interceptTouchEvent(MotionEvent ev) {
        // From ACTION_DOWN the parent is kept from intercepting for the whole gesture, and
        // onTouch releases it on ACTION_UP.
        if (this.disallowIntercept) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                this.view.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // The event is consumed only when the detector returns 1.
        return this.gestureDetector.onTouchEvent(ev) == 1;
    }

    public final void scrollImmediately(float deltaX, float deltaY) {
        if (offsetScroll(deltaX, deltaY)) {
            applyScroll();
        }
    }

    public final boolean offsetScroll(float deltaX, float deltaY) {
        // Both old values are read before the offset moves. Only the rounded value on the
        // scrolling axis decides the result, although the other axis moves too. For example,
        // horizontally x 10.3 plus 0.1 still rounds to 10, so the method returns false and
        // edgeState is left unchanged.
        int oldY = Math.round(this.offset.y);
        int oldX = Math.round(this.offset.x);
        this.offset.offset(deltaX, deltaY);
        if (this.orientation == 4096) {
            int newY = Math.round(this.offset.y);
            if (newY != oldY) {
                updateOverscroll();
                return true;
            }
            return false;
        }
        int newX = Math.round(this.offset.x);
        if (newX != oldX) {
            updateOverscroll();
            return true;
        }
        return false;
    }

    public final void updateHorizontalEdges() {
        int width = this.view.getWidth();
        int height = this.view.getHeight();
        OverscrollEffect leftEffect = this.leftEdge;
        if (leftEffect != null) {
            // Side edges get height first, while top and bottom edges get width first.
            leftEffect.setSize(height, width, 0.65f);
        }
        OverscrollEffect rightEffect = this.rightEdge;
        if (rightEffect != null) {
            rightEffect.setSize(height, width, 0.65f);
        }
    }

    public final void updateVerticalEdges() {
        int width = this.view.getWidth();
        int height = this.view.getHeight();
        OverscrollEffect topEffect = this.topEdge;
        if (topEffect != null) {
            // Top and bottom effects use 0.75, where the side effects use 0.65.
            topEffect.setSize(width, height, 0.75f);
        }
        OverscrollEffect bottomEffect = this.bottomEdge;
        if (bottomEffect != null) {
            bottomEffect.setSize(width, height, 0.75f);
        }
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only effects that already exist are resized, so a layout change never creates effects.
        if (this.topEdge != null) {
            updateVerticalEdges();
        }
        if (this.leftEdge != null) {
            updateHorizontalEdges();
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getActionMasked();
        if (this.disallowIntercept && eventAction == MotionEvent.ACTION_UP) {
            this.view.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // -1 when the gesture handler was not consulted
        int result = -1;
        // ACTION_DOWN is not passed to the handler here; interceptTouchEvent passes it.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            int handlerResult = this.gestureDetector.onTouchEvent(event);
            if (handlerResult != 0) {
                result = handlerResult;
            }
        }
        if (result == 0) {
            return false;
        }
        // The method returns true when the detector gave 1. It also returns true for ACTION_DOWN
        // on a non-clickable view, so this listener receives the rest of that gesture.
        return result == 1 || (!this.view.isClickable() && eventAction == MotionEvent.ACTION_DOWN);
    }

    @Override
    public final boolean isInteractive() {
        // A fully transparent view counts as not interactive.
        return this.view.isEnabled() && this.view.getVisibility() == View.VISIBLE && this.view.getAlpha() != 0.0f;
    }

    @Override
    public final boolean canScroll() {
        return true;
    }

    public final void postAnimation(Runnable action) {
        // The action runs on the next animation frame; removeAnimation takes a pending action off
        // the view's queue.
        this.view.postOnAnimation(action);
    }

    public final boolean removeAnimation(Runnable action) {
        return this.view.removeCallbacks(action);
    }
}
