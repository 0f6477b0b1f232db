/*
 * Turns a child's vertical nested scrolling into synthetic touch events for the dialog behavior's
 * gesture detector, so scrolling content can also drag the dialog. onStartNestedScroll looks up
 * the DialogBehavior from the context, flags nested scrolling and sends ACTION_DOWN. The scroll
 * callbacks shift the stored touch point and send ACTION_MOVE. onStopNestedScroll sends ACTION_UP
 * and drops the behavior, so the callbacks depend on that start-to-stop order. getWindowInsets
 * returns whatever windowInsets holds.
 */
package com.lanvobex.widget.base;

import app.ui.GestureDetectorBase;
import app.ui.NestedScrollParent;
import app.ui.RootViewSceneHelper;
import app.ui.Scene;
import app.ui.ScrollState;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ScrollView;

/** A {@link FastLayout} sending nested scroll events to {@link DialogBehavior} to drag-hide the dialog
 * when its configuration allows scroll dragging
 */
public class DialogOuterFastLayout extends FastLayout implements NestedScrollParent {
	
	/**
	 * Set in onStartNestedScroll and cleared in onStopNestedScroll; while null, the scroll
	 * callbacks do nothing.
	 */
	public DialogBehavior behavior;
	
	public DialogOuterFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
		DialogBehavior behavior = this.behavior;
		if( behavior == null || !behavior.animationConfig.allowScrollDragging ) {
			return;
		}
		GestureDetectorBase touchController = behavior.touchController;
		PointF touchPoint = behavior.touchPoint;
		Scene scene = behavior.scene;
		if( touchController != null && scene != null && touchPoint != null ) {
			// check if animation is actually visible
			final float ratio = ((RootViewSceneHelper)scene).ratio;
			// Takes over the scroll only while the dialog is already displaced beyond 2.5% either
			// way. At ratio 0.1 a dy of 12 lowers the point's y by 12 and all 12 are consumed; at
			// ratio 0.01 the child scrolls normally.
			if( (ratio > 0.025f && target.getScrollY() >= 0) || ratio < -0.025f  ) {
				touchPoint.y -= dy; // dy>0 means up, we have to subtract

				long now = SystemClock.uptimeMillis();
				// Each event reuses the gesture's downTime, so the detector sees one continuous
				// gesture.
				MotionEvent event = MotionEvent.obtain(behavior.downTime, now, MotionEvent.ACTION_MOVE, 0, touchPoint.y, 0);
				touchController.onTouchEvent(event);
				event.recycle();				

				consumed[1] = dy;
			}
		}
	}
	@Override
	public final void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
		DialogBehavior behavior = this.behavior;
		if( behavior == null || !behavior.animationConfig.allowScrollDragging ) {
			return;
		}
		GestureDetectorBase touchController = behavior.touchController;
		PointF pointerPos = behavior.touchPoint;
		// Only the part the child couldn't scroll drags the dialog, and nothing is reported back
		// as consumed.
		if( pointerPos != null && touchController != null && dyUnconsumed != 0 ) {
			pointerPos.y -= dyUnconsumed; // dy>0 means up, we have to subtract

			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(behavior.downTime, now, MotionEvent.ACTION_MOVE, 0, pointerPos.y, 0);
			touchController.onTouchEvent(event);
			event.recycle();				
		}
	}

	@Override
	public final boolean onStartNestedScroll(View child, View target, int nestedScrollAxes ) {
		if( (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0 ) {
			behavior = DialogBehavior.fromContext(getContext());
			DialogBehavior behavior = this.behavior;
			if( behavior != null ) {
				behavior.nestedScrolling = true;
				if( behavior.animationConfig.allowScrollDragging ) {
					final PointF pointerPos = behavior.touchPoint != null ? behavior.touchPoint : (behavior.touchPoint = new PointF());
					GestureDetectorBase touchController = behavior.touchController;
					if( touchController != null ) {
						behavior.downTime = SystemClock.uptimeMillis();
						
						// The synthetic gesture starts at half the child's height, and later moves
						// shift only this y.
						final int y = child.getHeight() / 2;
						// A target counts as scrollable unless it is a non-empty ScrollView whose
						// first child fits. For example, a 500 px ScrollView with an 800 px child
						// is scrollable, while one with a 300 px child is not.
						behavior.scrollableChild = !(target instanceof ScrollView) || ((ScrollView)target).getChildCount() <= 0 || ((ScrollView)target).getChildAt(0).getMeasuredHeight() > ((ScrollView)target).getMeasuredHeight() ;
						// synthetic down event starting the drag
						pointerPos.set(2f, y);
						final long downTime = behavior.downTime;
						MotionEvent event = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 0, pointerPos.y, 0);
						touchController.onTouchEvent(event);
						event.recycle();
					}
				}
			}
			// Accepts the scroll whenever a behavior exists, even with scroll dragging off, so
			// nestedScrolling is still tracked.
			return behavior != null;
		}
		return false;
	}

	@Override
	public final void onStopNestedScroll(View target) {
		super.onStopNestedScroll(target);

		DialogBehavior behavior = this.behavior;
		if( behavior != null ) {
			behavior.nestedScrolling = false;
			if( behavior.animationConfig.allowScrollDragging ) {
				GestureDetectorBase touchController = behavior.touchController;
				ScrollState scrollState = behavior.scrollState;
				PointF pointerPos = behavior.touchPoint;

				if( touchController != null && scrollState != null && pointerPos != null ) {
					long now = SystemClock.uptimeMillis();
					MotionEvent event = MotionEvent.obtain(behavior.downTime, now, MotionEvent.ACTION_UP, 0, pointerPos.y, 0);
					if( behavior.scrollableChild && !behavior.animationConfig.pinned) {
						// mark the gesture cancelled while dispatching the up event
						scrollState.cancelled = true;
					}
					touchController.onTouchEvent(event);
					// Reset right after dispatch, so the flag covers only this up event.
					scrollState.cancelled = false;
					event.recycle();
				}
			}
		}
		
		// Drops the behavior, so no callback acts on it until the next start.
		this.behavior = null;
	}
	
	
	public WindowInsets windowInsets;

	@Override
	public final WindowInsets getWindowInsets() {
		return windowInsets;
	}

}
