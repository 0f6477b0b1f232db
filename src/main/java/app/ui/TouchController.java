/*
 * Feeds a target view's touch events into GestureDetectorBase, whose controller here must be a
 * ScrollState. handleTouchEvent passes only down, up, move and cancel on, after shifting them into
 * targetView's coordinates, and hides the dialog through touchState on an up with no drag active.
 * Velocity samples are taken in raw screen coordinates instead.
 */
package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

public final class TouchController extends GestureDetectorBase {
    public final View targetView;
    public final Enablable touchState;

    public TouchController(
            Enablable touchState, View targetView, Context context, ScrollState scrollHandler) {
        super(context, scrollHandler);
        this.touchState = touchState;
        this.targetView = targetView;
        longPressTarget = touchState;
        controller.onHandlerChanged(touchState);
    }

    @Override
    public final boolean shouldDeferTouch() {
        return false;
    }

    @Override
    public final void onGestureReset() {}

    public final void handleTouchEvent(MotionEvent ev) {
        final int actionMasked = ev.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN
                || actionMasked == MotionEvent.ACTION_UP
                || actionMasked == MotionEvent.ACTION_MOVE
                || actionMasked == MotionEvent.ACTION_CANCEL) {

            // Example: raw x 500, local x 100 and targetView at screen x 350 give dx 400 and a
            // shift of 50, so the new x is 150.
            float dx = ev.getRawX() - ev.getX();
            float dy = ev.getRawY() - ev.getY();

            // Shared scratch array, overwritten by each call.
            final int[] location = ScratchBuffers.tempLocation;
            targetView.getLocationOnScreen(location);

            // Make the event coordinates relative to the target view
            ev.offsetLocation(dx - location[0], dy - location[1]);

            // Checked before onTouchEvent, so it reflects the drag state before this up is
            // handled; touchState must be a Dismissable here.
            if (actionMasked == MotionEvent.ACTION_UP
                    && ((ScrollState) controller).dragDirection == 0) {
                ((Dismissable) touchState).hideDialog(true);
            }

            onTouchEvent(ev);
        }
    }

    /** Adds the event to the tracker in raw screen coordinates. */
    @Override
    public final void addVelocityMovement(VelocityTracker velocityTracker, MotionEvent ev) {
        final float dx = ev.getRawX() - ev.getX();
        final float dy = ev.getRawY() - ev.getY();
        ev.offsetLocation(dx, dy);
        velocityTracker.addMovement(ev);
        // Restores the event so callers see it unchanged.
        ev.offsetLocation(-dx, -dy);
    }
}
