/*
 * Turns a FastLayout into a scrolling container by building a ScrollHelper with a touch detector
 * and fling controller, whose axis comes from the view's horizontal scrollbar setting. It reads
 * the drag threshold, intercept, overscroll and edge colour attributes, points the layout's
 * interceptor, touch, edge and scroll hooks at this object, and sets up edges for the orientation.
 */
package com.lanvobex.widget.base;

import app.ui.AnimatorBase;
import app.ui.LayoutStyleables;
import ui.LayoutBehavior;
import app.ui.OverScrollFlingController;
import app.ui.ScrollHelper;
import app.ui.TouchGestureDetector;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.unlock.R;

public class ScrollingBehavior extends ScrollHelper implements LayoutBehavior {
	protected static TouchGestureDetector createTouchDetector(final Context context, final View view) {
		AnimatorBase.fixLocaleCompat(context);

		return new TouchGestureDetector(context, new OverScrollFlingController(context, view.isHorizontalScrollBarEnabled()));
	}

	public ScrollingBehavior(final Context context, final AttributeSet attrs, final View view) {
		// The view must be a FastLayout, or the cast throws; the horizontal-scrollbar flag picks
		// the axis for both the helper and the fling controller.
		super((FastLayout)view, view.isHorizontalScrollBarEnabled(), createTouchDetector(context, view));

		final TypedArray a = context.obtainStyledAttributes(attrs, AnimatorBase.SCROLLING_ATTRS);

		// Missing attributes fall back to a 50 px threshold, no intercept blocking, no overscroll
		// drawing and opaque black edges.
		dragThreshold = a.getDimensionPixelSize(2, 50);
		disallowIntercept = a.getBoolean(1, false);
		drawOverscroll = a.getBoolean(3, false);
		edgeColor = a.getColor(0, 0xff000000);

		a.recycle();

		final FastLayout v = (FastLayout)view;
		// Every scrolling hook on the layout points at this one object, so touch, layout changes,
		// edge effects and scroll tracking all share its state.
		v.touchInterceptor = this;
		v.setOnTouchListener(this);
		v.addOnLayoutChangeListener(this);
		v.edgeEffects = this;
		v.scrollBehavior = this;
		v.scrollTracker = this;

		// Orientation 4096 (vertical) gets top and bottom edges; any other value gets side edges.
		if(orientation == 4096) {
			initVerticalEdges();
		} else {
			initHorizontalEdges();
		}

		LayoutStyleables.attachBehavior(this, view, R.id.behavior_scrolling);
	}
}
