package app.ui;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * The listener of a GestureDetectorBase: decides whether a drag starts, then takes its moves and
 * its fling as a PointerListener.
 */
public interface OverScrollListener extends PointerListener {
	/** dx, dy: movement since the down point. True takes the drag. */
	boolean canStartScroll(MotionEvent ev, PointF downPoint, float dx, float dy);
	/** The gesture was cancelled. */
	void reset();
	/** A new touch began: stop what the previous one left running. */
	void onStop();
	/** The handler that gates the gestures, announced before they start. */
	void onHandlerChanged(Enablable handler);
}
