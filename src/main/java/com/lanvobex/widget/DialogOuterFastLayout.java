/*
 * Routes vertical nested-scroll callbacks from descendants to a DialogBehavior looked up from the
 * context when each scroll starts. That behavior decides whether to claim the scroll, can consume
 * pre-scroll deltas, and receives unconsumed deltas and the stop; scrolls without the vertical
 * axis are declined.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DialogOuterFastLayout extends FastLayout {
	private DialogBehavior behavior;

	public DialogOuterFastLayout(Context context) {
		super(context);
	}

	public DialogOuterFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogOuterFastLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
	}

	@Override
	public boolean onStartNestedScroll(View child, View target, int axes) {
		if((axes & View.SCROLL_AXIS_VERTICAL) != 0) {
			// Held only for one scroll and cleared on stop, so every scroll looks the behavior up
			// again.
			behavior = DialogBehavior.findDialogBehavior(getContext());
			if(behavior != null) {
				return behavior.onStartScroll(child, target);
			}
		}
		return false;
	}

	@Override
	public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
			int dyUnconsumed) {
		if(behavior != null) {
			behavior.onScroll(dyUnconsumed);
		}
	}

	@Override
	public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
		if(behavior != null) {
			behavior.onPreScroll(target, dy, consumed);
		}
	}

	@Override
	public void onStopNestedScroll(View target) {
		super.onStopNestedScroll(target);
		if(behavior != null) {
			behavior.onStopScroll();
			behavior = null;
		}
	}
}
