/*
 * Catches touches that fall on the frame and that no child handled. These are claimed so that
 * later events of the gesture keep arriving here.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.widget.base.DialogHelper;

/**
 * Touches on the dialog frame itself: ACTION_DOWN is claimed (the interceptor has already passed
 * it to the controller), the rest goes to the TouchController.
 */
public final class DialogTouchListener implements View.OnTouchListener {
	public final DialogHelper owner;

	public DialogTouchListener(DialogHelper owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent ev) {
		final TouchController ctrl = owner.touchController;
		// Returning false lets the event fall through when there is no controller or a nested
		// scroll is driving it.
		if( owner.nestedScrolling || ctrl == null ) {
			return false;
		}
		if( ev.getActionMasked() != MotionEvent.ACTION_DOWN ) {
			ctrl.onTouchEvent(ev);
		}
		// Returning true on ACTION_DOWN claims the gesture even though the DOWN itself is not
		// re-sent to the controller.
		return true;
	}
}
