package app.ui;

import android.view.MotionEvent;

/**
 * Handles touches and clicks on a Shim, the backdrop outside a dialog.
 */
public interface BackKeyListener {
	/** @return true when the event is consumed */
	boolean handleTouch(MotionEvent ev);
	/** @return true when the click is consumed */
	boolean dismiss();
}
