/*
 * Runs one gesture at a time. ACTION_DOWN ends any previous gesture, may defer the new one, starts
 * a VelocityTracker, stops the controller's earlier release and picks the first interactive
 * handler. Moves inside touchSlop return 0. The first move beyond it either finds a
 * PointerListener through the handler gate and findHitView, or marks the rest of the gesture
 * refused. Later moves go to that listener with the previous point. UP passes the fling velocity
 * and CANCEL resets the controller. endGesture then recycles the tracker and runs the end hooks
 * that subclasses override.
 */
package app.ui;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Turns a touch stream into one drag for an OverScrollListener: past the touch slop the listener
 * may take the drag, then gets each move and, on release, the velocity in px/s. onTouchEvent
 * returns 1 while a drag is owned (consume or intercept), otherwise 0.
 */
public abstract class GestureDetectorBase {
	/** The listener given to the constructor. */
	public final OverScrollListener controller;
	/** Handler announced to the controller. Gestures start only while it is interactive and can scroll. */
	public Enablable longPressTarget;
	public ScrollHelper scrollHelper;
	/** Handlers to pick from on ACTION_DOWN. */
	public final HandlerRegistry helperRegistry = new HandlerRegistry();

	/**
	 * The platform's scaled touch slop in pixels. A move must exceed it on either axis to start a
	 * drag.
	 */
	public final int touchSlop;
	/**
	 * The platform's scaled fling velocity limit in px/s, used to cap the velocity reported on
	 * release.
	 */
	public final int maxFlingVelocity;
	/** Down position, in event coordinates. */
	public final PointF downPoint = new PointF();
	/** Position of the last drag step. */
	public final PointF lastPoint = new PointF();
	/** Receiver of the current drag, null when none. */
	public PointerListener dragListener;
	/** Set when the gesture is deferred or its drag refused; the rest of it is ignored. */
	public boolean refused;
	/**
	 * Non-null only while a gesture is being tracked. Without it, every event except ACTION_DOWN
	 * returns 0.
	 */
	public VelocityTracker velocityTracker;

	/** Enablable handlers that may take the gestures of this detector; the first is announced at once. */
	public final class HandlerRegistry {
		public final ArrayList<Enablable> handlers = new ArrayList<>();

		/**
		 * Handlers are tried in registration order on each ACTION_DOWN. Only the first one
		 * registered is announced immediately, so the controller has a gate before any touch
		 * arrives.
		 */
		public final void register(Enablable handler) {
			handlers.add(handler);
			if( longPressTarget == null ) {
				longPressTarget = handler;
				controller.onHandlerChanged(handler);
			}
		}
	}

	public GestureDetectorBase(Context context, OverScrollListener controller) {
		this.controller = controller;
		final ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	/** True skips the gesture that starts with this ACTION_DOWN. */
	public boolean shouldDeferTouch() {
		return false;
	}

	/** Called when a gesture ends or is cancelled. */
	public void onGestureReset() {}

	/**
	 * A hook for subclasses to change how an event feeds the tracker. The default adds it
	 * unchanged.
	 */
	public void addVelocityMovement(VelocityTracker velocityTracker, MotionEvent ev) {
		velocityTracker.addMovement(ev);
	}

	/** Called on ACTION_DOWN; true takes the gesture at once (e.g. a touch catching a fling). */
	public boolean consumeLongPress() {
		return false;
	}

	/** Called when the finger lifts, after the fling of a drag. */
	public void handleScrollEnd() {}

	/** The receiver of a drag that passed the slop, or null when the controller refuses it. */
	public PointerListener findHitView(MotionEvent ev, PointF downPoint, float dx, float dy) {
		return controller.canStartScroll(ev, downPoint, dx, dy) ? controller : null;
	}

	/** Called when the gesture ends, after any drag. */
	public void onLongPressEnd() {}

	public int onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		final float x = ev.getX();
		final float y = ev.getY();
		if( action == MotionEvent.ACTION_DOWN ) {
			// Ending first recycles a tracker left by a gesture that never got UP or CANCEL, and
			// runs its end hooks.
			endGesture();
			if( shouldDeferTouch() ) {
				// The tracker stays null, so every later event of this gesture returns 0 at the
				// null check.
				refused = true;
				return 0;
			}
			velocityTracker = VelocityTracker.obtain();
			addVelocityMovement(velocityTracker, ev);
			downPoint.set(x, y);
			// consumeLongPress is evaluated before controller.onStop, so it sees the controller's
			// state from the previous touch.
			final boolean consumed = consumeLongPress();
			// A new touch stops the release of an earlier one.
			controller.onStop();
			final ArrayList<Enablable> handlers = helperRegistry.handlers;
			// The first interactive handler becomes the target. If none is interactive, the
			// previous target is kept and not re-announced.
			for( int i = 0; i < handlers.size(); i++ ) {
				final Enablable h = handlers.get(i);
				if( h.isInteractive() ) {
					longPressTarget = h;
					controller.onHandlerChanged(h);
					break;
				}
			}
			return consumed ? 1 : 0;
		}
		if( velocityTracker == null || refused ) {
			return 0;
		}
		addVelocityMovement(velocityTracker, ev);
		switch( action ) {
			case MotionEvent.ACTION_MOVE: {
				PointerListener l = dragListener;
				if( l == null ) {
					final float dx = x - downPoint.x;
					final float dy = y - downPoint.y;
					// Both axes must be within the slop to wait. With touchSlop 8, a move of (8,
					// 8) still waits, while (5, -9) goes on to the drag decision.
					if( Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop ) {
						return 0;
					}
					final Enablable h = longPressTarget;
					// With no handler there is no gate. Otherwise, a handler that is not
					// interactive or cannot scroll refuses the drag without asking findHitView.
					l = h == null || (h.isInteractive() && h.canScroll()) ? findHitView(ev, downPoint, dx, dy) : null;
					if( l == null ) {
						refused = true;
						return 0;
					}
					dragListener = l;
					// lastPoint equals the current point here, so the first onTouchDrag sees no
					// step. The distance covered inside the slop is not passed on as movement.
					lastPoint.set(x, y);
				}
				l.onTouchDrag(ev, x, y, lastPoint);
				lastPoint.set(x, y);
				return 1;
			}
			case MotionEvent.ACTION_UP: {
				final PointerListener l = dragListener;
				if( l != null ) {
					// Units of 1000 give px/s, clamped on each axis to maxFlingVelocity.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					l.onScrollBy(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
				}
				// Runs for every UP, including a tap that never became a drag.
				handleScrollEnd();
				endGesture();
				return l != null ? 1 : 0;
			}
			case MotionEvent.ACTION_CANCEL: {
				final boolean dragging = dragListener != null;
				// The controller is reset on every cancel, whether or not a drag was owned.
				controller.reset();
				endGesture();
				return dragging ? 1 : 0;
			}
		}
		// Other actions, such as extra pointers, are tracked but not forwarded, and report
		// ownership only.
		return dragListener != null ? 1 : 0;
	}

	private void endGesture() {
		// The end hooks run only when a tracker existed, so a deferred gesture ends without
		// onLongPressEnd or onGestureReset. The field is cleared before recycle so the recycled
		// tracker is no longer reachable.
		final VelocityTracker vt = velocityTracker;
		if( vt != null ) {
			velocityTracker = null;
			vt.recycle();
			onLongPressEnd();
			onGestureReset();
		}
		dragListener = null;
		refused = false;
	}
}
