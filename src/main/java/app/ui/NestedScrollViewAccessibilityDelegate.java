/*
 * Presents a NestedScrollView to accessibility services as a ScrollView. Events carry the scroll
 * position and range. Node info offers scroll-up and scroll-down actions only where movement is
 * possible. Those actions move by one viewport height, clamped to the range.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

/**
 * The AccessibilityDelegate used by NestedScrollView.
 */
public final class NestedScrollViewAccessibilityDelegate extends AccessibilityDelegateBase {
	@Override public void onInitializeAccessibilityEvent(final View v, final AccessibilityEvent event) {
		// The wrapped delegate fills the default fields first; the calls below then override the
		// class name and scroll data.
		delegate.onInitializeAccessibilityEvent(v, event);

		final NestedScrollView nsv = (NestedScrollView)v;
		final boolean scrollable = (nsv.o() > 0); // o() - scroll range
		event.setClassName(ScrollView.class.getName());
		event.setScrollable(scrollable);

		event.setScrollX(nsv.getScrollX());
		event.setScrollY(nsv.getScrollY());

		event.setMaxScrollX(nsv.getScrollX());
		event.setMaxScrollY(nsv.o());
	}
	@Override public void onInitializeAccessibilityNodeInfo(final View v, final NodeInfoWrapper nodeWrapper) {
		delegate.onInitializeAccessibilityNodeInfo(v, nodeWrapper.info);

		final NestedScrollView nsv = (NestedScrollView)v;

		nodeWrapper.info.setClassName(ScrollView.class.getName());

		if (nsv.isEnabled()) {
			final int scrollRange = nsv.o();

			if (scrollRange > 0) {
				nodeWrapper.info.setScrollable(true);

				// Up actions are added only when not at the top and down actions only while short
				// of the range end; at scrollY 0 with range 500, only the down actions appear.
				if (nsv.getScrollY() > 0) {
					nodeWrapper.addAction(AccessibilityActions.SCROLL_UP);
					nodeWrapper.addAction(AccessibilityActions.SCROLL_UP_PAGE);
				}

				if (nsv.getScrollY() < scrollRange) {
					nodeWrapper.addAction(AccessibilityActions.SCROLL_DOWN);
					nodeWrapper.addAction(AccessibilityActions.SCROLL_DOWN_PAGE);
				}
			}
		}
	}
	@Override public boolean performAccessibilityAction(final View v, final int action, final Bundle arguments) {
		// Actions handled by the base class win; only unhandled scroll actions reach the switch.
		if (super.performAccessibilityAction(v, action, arguments)) return true;

		final NestedScrollView nsv = (NestedScrollView)v;
		if (!nsv.isEnabled()) return false;

		switch (action) {
			case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
			case android.R.id.accessibilityActionScrollUp: {
				// One page is the view height minus vertical padding.
				final int viewportHeight = nsv.getHeight() - nsv.getPaddingBottom() - nsv.getPaddingTop();

				final int targetScrollY = Math.max(nsv.getScrollY() - viewportHeight, 0);
				// The target is clamped at 0: from scrollY 300 with a 1000-pixel viewport it is 0,
				// a delta of -300. When already at the top, false reports the action as not
				// performed.
				if (targetScrollY != nsv.getScrollY()) {
					// z() - smooth scroll by dx, dy
					nsv.z(0 - nsv.getScrollX(), targetScrollY - nsv.getScrollY(), true);
					return true;
				}
				return false;
			}

			case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
			case android.R.id.accessibilityActionScrollDown: {
				final int viewportHeight = nsv.getHeight() - nsv.getPaddingBottom() - nsv.getPaddingTop();

				// The target is clamped to the range: scrollY 800, viewport 1000 and range 1200
				// give 1200, a delta of 400.
				final int targetScrollY = Math.min(nsv.getScrollY() + viewportHeight, nsv.o());
				if (targetScrollY != nsv.getScrollY()) {
					// The x delta also scrolls horizontally back to 0.
					nsv.z(0 - nsv.getScrollX(), targetScrollY - nsv.getScrollY(), true);
					return true;
				}
				return false;
			}
		}
		return false;
	}
}
