/*
 * Runs on the frame's intercept pass and gives each event to the TouchController. It steals the
 * event only while the controller reports ownership.
 */
package app.ui;

import android.view.MotionEvent;

import com.lanvobex.widget.base.DialogHelper;

/**
 * Lets the dialog's TouchController take a drag away from the frame's children. Skipped during a
 * nested scroll, whose synthetic events already drive the controller.
 */
public final class DialogTouchInterceptor implements TouchInterceptor {
	public final DialogHelper owner;

	public DialogTouchInterceptor(DialogHelper owner) {
		this.owner = owner;
	}

	@Override
	public final boolean interceptTouchEvent(MotionEvent ev) {
		final TouchController ctrl = owner.touchController;
		// The nestedScrolling check comes first, so during a nested scroll the controller is not
		// called at all. A result of 1 means the controller owns the drag.
		return !owner.nestedScrolling && ctrl != null && ctrl.onTouchEvent(ev) == 1;
	}
}
