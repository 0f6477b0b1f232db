/*
 * Drives one-axis drags, flings and edge-release animations on a ScrollHelper target.
 * onHandlerChanged supplies the target. canStartScroll accepts gestures along the axis.
 * onTouchDrag moves the target, pulls its edge effects and damps movement past the edge.
 * onScrollBy, called at lift-off, starts either a fling or a release animation and releases the
 * edge effects. The animation steps run from AnimationTask runnables posted on the target. The
 * stop methods remove those runnables and return state to 0, and reset also drops the target.
 */
package app.ui;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drives drag, fling and release animations for one axis. Its work depends on a ScrollHelper from
 * onHandlerChanged, and most methods do nothing while that target is null. State 1 means a fling is
 * running, 8 a start-edge release, 9 an end-edge release, 2 is cleared by stopTracking, and 0
 * is idle.
 */
public final class OverScrollFlingController implements OverScrollListener {

    /**
     * Sign of the last nonzero position given to onNestedFling; a zero position leaves it
     * unchanged.
     */
    public boolean wasPositive;
    public boolean horizontal;
    /**
     * Running pull total since the pull direction last changed: it is set to the target's
     * overscroll, then grows by each drag delta, and feeds the logarithmic resistance.
     */
    public float overscrollDistance;
    /**
     * The edgeState bits 2 and 32 seen on the previous drag; 0 means none are recorded.
     */
    public int lastDirectionFlags = 0;
    public int state;
    /**
     * Asks the target to refresh its overscroll after an animation state has been dropped.
     */
    public final void finishState() {
        ScrollHelper target = this.target;
        if (target != null) {
            target.updateOverscroll();
        }
    }
    /**
     * Removing the queued settle runnable first keeps it from being queued twice.
     */
    public final void startTimer(boolean removeExisting) {
        ScrollHelper scroller = this.target;
        if (scroller != null) {
            if (removeExisting) {
                scroller.removeAnimation(this.settleRunnable);
            }
            scroller.postAnimation(this.settleRunnable);
        }
    }

    public AnimationCallback animationCallback;

    /**
     * 13.75 dp in pixels, so density 2 gives 27.5; isAnimating treats a fling slower than this as
     * finished.
     */
    public final float overscrollThreshold;

    public ScrollHelper target;

    public final SpringAnimator flingSpring = new SpringAnimator(new CubicBezier(0.103f, 0.389f, 0.307f, 0.966f));

    /**
     * Each AnimationTask carries an index from 0 to 3 and is removed by its own stop method: fling
     * by stopScrollAnimation, overscroll by stopOverScroll, settle by cancel, and end by
     * stopTracking.
     */
    public final AnimationTask flingRunnable = new AnimationTask(this, 0);

    public final AnimationTask overscrollRunnable = new AnimationTask(this, 1);

    public final AnimationTask settleRunnable = new AnimationTask(this, 2);

    public SpringAnimator overscrollSpring = new SpringAnimator(new CubicBezier(0.0f, 0.0f, 1.0f, 1.0f));

    public float minFlingVelocity;
    public ScrollerState releaseAnimator = new ScrollerState(new CubicBezier(0.103f, 0.389f, 0.307f, 0.966f));
    public float lastY;
    public float lastX;
    public final AnimationTask endRunnable = new AnimationTask(this, 3);
    public long lastEventTime;
    /**
     * The animated scroll of FastLayout.requestChildRectangleOnScreen (state 10): the offset to
     * apply on each axis, the part of it applied so far, and the animator that drives it.
     */
    public float deltaX;
    public float progressX;
    public float deltaY;
    public float progressY;
    public FrameAnimator animator;
    public float downX;
    public float downY;

    public OverScrollFlingController(Context context, boolean horizontal) {
        this.horizontal = horizontal;
        // onScrollBy ignores lift-off velocities below this system value.
        this.minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        this.overscrollThreshold = context.getResources().getDisplayMetrics().density * 13.75f;
        this.state = 0;
    }

    @Override
    public final void reset() {
        // cancel, resetState and stopTracking run while the target is still set, so they can
        // remove its queued runnables. Once target is null, every method that needs it does
        // nothing until onHandlerChanged is called again.
        cancel(true);
        resetState();
        stopTracking();

        this.state = 0;
        AnimationCallback callback = this.animationCallback;
        if (callback != null) {
            callback.onCancel();
        }
        this.target = null;
    }

    @Override
    public final boolean canStartScroll(MotionEvent event, PointF unused, float dx, float dy) {
        // A new gesture starts with no remembered pull direction, so the first onTouchDrag pull uses
        // the full overscroll distance.
        this.lastDirectionFlags = 0;
        // The motion along the controller's axis must strictly exceed the cross motion, so a tie
        // such as dx 10 and dy 10 is rejected.
        return (horizontal && Math.abs(dx) > Math.abs(dy)) || !horizontal && Math.abs(dy) > Math.abs(dx);
    }

    @Override
    public final void onScrollBy(float vx, float vy) {
        float effectiveVelocity;
        ScrollHelper target = this.target;
        // target's declared type is ScrollHelper, so this test is false only when target is null.
        boolean isPullView = target instanceof ScrollHelper;
        if (isPullView) {
            int state = target.edgeState;
            effectiveVelocity = this.horizontal ? vx : vy;
            // A fling needs at least the minimum speed and neither bit 2 nor bit 32 set. A
            // positive velocity also needs bit 4, and a negative one needs bit 64: with a minimum
            // of 100, vy -500 and bit 64 set, a vertical controller flings at -500.
            if (Math.abs(effectiveVelocity) >= this.minFlingVelocity && (state & 2) == 0 && (state & 32) == 0) {
                if (effectiveVelocity > 0.0f) {
                    if ((state & 4) != 0) {
                        flingWithVelocity(effectiveVelocity);
                    }
                } else if ((state & 64) != 0) {
                    flingWithVelocity(effectiveVelocity);
                }
            }
            // A release needs bit 2 or bit 32, which the fling test excludes, so at most one of
            // the two starts; bit 2 wins over bit 32.
            if ((state & 2) != 0) {
                releaseStart(false);
            } else if ((state & 32) != 0) {
                releaseEnd();
            }
        }
        // All four edge effects are released whichever branch ran.
        if (isPullView) {
            OverscrollEffect effect = target.topEdge;
            if (effect != null) {
                effect.release();
            }
            effect = target.bottomEdge;
            if (effect != null) {
                effect.release();
            }
            effect = target.leftEdge;
            if (effect != null) {
                effect.release();
            }
            effect = target.rightEdge;
            if (effect != null) {
                effect.release();
            }
        }
    }

    @Override
    public final void onTouchDrag(MotionEvent unused1, float currentX, float currentY, PointF initialPos) {
        ScrollHelper scroller = this.target;
        if (scroller == null) {
            return;
        }
        // Only the component on the controller's axis is nonzero.
        float deltaX = 0.0f;
        float deltaY = 0.0f;

        if (horizontal) {
            deltaX = currentX - initialPos.x;
        } else {
            deltaY = currentY - initialPos.y;
        }
        // If the target refuses the offset, no edge is pulled and applyScroll is not called.
        if (!scroller.offsetScroll(deltaX, deltaY)) {
            return;
        }
        View view = scroller.view;
        int overscroll = scroller.overscrollDistance;

        int edgeState = scroller.edgeState;
        // Bit 4096 of the target's state chooses the delta here, not the horizontal field.
        boolean vertical = (edgeState & 4096) != 0;
        float delta = vertical ? deltaY : deltaX;
        // Only the local copy drops bit 32 when bit 1 or bit 2 is also set, so the direction flags
        // below see the remaining bits.
        if ((edgeState & 32) != 0 && (edgeState & 3) != 0) {
            edgeState &= ~32;
        }
        if (overscroll != 0) {
            // A change in bits 2 or 32 restarts the pull at the full overscroll; otherwise the
            // delta is added. With no bits recorded and overscroll 40, the pull is 40. A following
            // drag of 5 makes overscrollDistance 45 and pulls by 5.
            int newDirectionFlags = edgeState & 34;
            float pullDistance;
            if (this.lastDirectionFlags != newDirectionFlags) {
                this.lastDirectionFlags = newDirectionFlags;
                pullDistance = overscroll;
                this.overscrollDistance = pullDistance;
            } else {
                this.overscrollDistance += delta;
                pullDistance = delta;
            }

            boolean showEdge = false;
            // No edge glow is drawn in OVER_SCROLL_NEVER mode.
            if (view.getOverScrollMode() != View.OVER_SCROLL_NEVER) {
                if (vertical) {
                    scroller.initVerticalEdges();
                    float x = currentX - view.getX();
                    if (overscroll > 0) {
                        OverscrollEffect effect = scroller.topEdge;
                        if (effect != null) {
                            // The pull is a fraction of the view's height, and the second argument
                            // is the touch position as a fraction of its width.
                            effect.pull(pullDistance / view.getHeight(), x / view.getWidth());
                            showEdge = true;
                        }
                    } else if (overscroll < 0) {
                        OverscrollEffect effect = scroller.bottomEdge;
                        if (effect != null) {
                            // overscroll is negative here, so the pull is negated to keep it
                            // positive.
                            effect.pull(-pullDistance / view.getHeight(), 1.0f - x / view.getWidth());
                            showEdge = true;
                        }
                    }
                } else {
                    scroller.initHorizontalEdges();
                    float y = currentY - view.getY();
                    if (overscroll > 0) {
                        OverscrollEffect effect = scroller.leftEdge;
                        if (effect != null) {
                            // The left edge takes the touch position as 1 minus the height
                            // fraction; the right edge takes the fraction as is.
                            effect.pull(pullDistance / view.getWidth(), 1.0f - y / view.getHeight());
                            showEdge = true;
                        }
                    } else if (overscroll < 0) {
                        OverscrollEffect effect = scroller.rightEdge;
                        if (effect != null) {
                            effect.pull(-pullDistance / view.getWidth(), y / view.getHeight());
                            showEdge = true;
                        }
                    }
                }
                if (showEdge) {
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            // With no overscroll the direction is forgotten, so the next overscroll starts a fresh
            // pull.
            this.lastDirectionFlags = 0;
        }
        // Resistance applies only when the drag pushes further in the direction the target is
        // already overscrolled.
        if ((overscroll > 0 && delta > 0.0f) || (overscroll < 0 && delta < 0.0f)) {
            float dragDistance = Math.abs(this.overscrollDistance);
            float shiftAmount = Math.abs(overscroll);
            int threshold = scroller.dragThreshold;
            // A negative or Integer.MAX_VALUE threshold turns resistance off.
            if (threshold < 0 || threshold == Integer.MAX_VALUE) {
                scroller.applyScroll();
                return;
            }
            // Logarithmic resistance: the further the drag, the less of it moves the content back.
            float alpha = threshold / 4.0f;
            // With threshold 400, alpha is 100. A drag of 100 gives log(2)·100 ≈ 69.3, so an
            // overscroll of 80 leaves about 10.7. A delta of 20 is then cut to 10.7, and the
            // content is moved back by that much.
            float shiftDelta = shiftAmount - (float) Math.log((dragDistance / alpha) + 1.0f) * alpha;
            if (shiftDelta < Math.abs(delta)) {
                delta = (overscroll < 0) ? -shiftDelta : shiftDelta;
            }
            if (vertical) {
                deltaX = 0.0f;
                deltaY = -delta;
            } else {
                deltaX = -delta;
                deltaY = 0.0f;
            }
            scroller.offsetScroll(deltaX, deltaY);
            scroller.applyScroll();
        } else {
            scroller.applyScroll();
        }
    }

    /**
     * Starts only when the overscroll is negative and bit 32 is set, animating from the positive
     * size of the overscroll.
     */
    public final void releaseEnd() {
        ScrollHelper scroller = this.target;
        if (scroller == null) {
            return;
        }
        // Any release or fling already running is ended without calling finishState.
        cancel(false);
        stopScrollAnimation(false);
        int distance = scroller.overscrollDistance;
        int edgeState = scroller.edgeState;
        if (distance < 0 && (edgeState & 32) != 0) {
            this.releaseAnimator.start(-distance, 0.50f, false);
            this.state = 9;
            startTimer(true);
        }
    }

    /**
     * Mirrors releaseEnd for a positive overscroll with bit 2 set; instant passes 0.25 instead of
     * 0.50.
     */
    public final void releaseStart(boolean instant) {
        ScrollHelper scroller = this.target;
        if (scroller == null) {
            return;
        }
        cancel(false);
        stopScrollAnimation(false);
        int distance = scroller.overscrollDistance;
        int edgeState = scroller.edgeState;
        if (distance > 0 && (edgeState & 2) != 0) {
            this.releaseAnimator.start(distance, instant ? 0.25f : 0.50f, true);
            this.state = 8;
            startTimer(true);
        }
    }

    /**
     * Always removes the settle runnable when a target exists, but returns only states 8 and 9 to
     * 0; a fling in state 1 is left running.
     */
    public final void cancel(boolean finishState) {
        ScrollHelper scroller = this.target;
        if (scroller != null) {
            scroller.removeAnimation(this.settleRunnable);
            int savedState = this.state;
            if (savedState == 9 || savedState == 8) {
                this.state = 0;
                if (finishState) {
                    finishState();
                }
            }
        }
    }

    /**
     * Sets state to 0 whatever it was, including 2, 8, 9 and 10, and then notifies the callback.
     */
    public final void resetState() {
        stopScrollAnimation(true);
        this.state = 0;
        AnimationCallback callback = this.animationCallback;
        if (callback != null) {
            callback.onCancel();
        }
    }

    public final void stopScrollAnimation(boolean finishState) {
        ScrollHelper scroller = this.target;
        if (scroller == null) {
            return;
        }
        // Only state 1 is cleared here; the other states keep their value.
        stopOverScroll();
        scroller.removeAnimation(this.flingRunnable);
        if (this.state == 1) {
            this.state = 0;
            if (finishState) {
                finishState();
            }
        }
    }

    public final void stopOverScroll() {
        ScrollHelper scroller = this.target;
        if (scroller != null) {
            scroller.removeAnimation(this.overscrollRunnable);
        }
    }

    public final boolean isAnimating(boolean isFlingAnimation) {
        int savedState = this.state;
        if (savedState != 0) {
            // Any nonzero state counts as animating. When isFlingAnimation is true, a fling whose
            // spring speed has fallen to the threshold or below does not count: with a threshold
            // of 27.5, a velocity of 20 gives false.
            return !isFlingAnimation || savedState != 1 || !(Math.abs(this.flingSpring.velocity) <= this.overscrollThreshold);
        }
        return false;
    }

    public final void flingWithVelocity(float velocity) {
        if (this.target == null) {
            return;
        }
        cancel(false);
        stopScrollAnimation(false);
        this.flingSpring.start(velocity, 9000.0f, 0.75f);
        this.state = 1;
        ScrollHelper target = this.target;
        if (target != null) {
            // Removing before posting keeps a single fling runnable queued.
            target.removeAnimation(this.flingRunnable);
            target.postAnimation(this.flingRunnable);
        }
    }

    /**
     * Positive positions feed the top or left edge and negative ones the bottom or right edge. A
     * zero position feeds no edge, but the overscroll spring still starts. The velocity is cut to
     * an int before dividing, so 2503.7 gives 2503 / 5 = 500.
     */
    public final void onNestedFling(int position, int targetFlags, float velocity) {
        stopOverScroll();
        if (position > 0) {
            this.wasPositive = true;
        } else if (position < 0) {
            this.wasPositive = false;
        }
        boolean showEdge = false;
        ScrollHelper scroller = this.target;
        if (scroller instanceof ScrollHelper) {
            View view = scroller.view;
            if (view.getOverScrollMode() != View.OVER_SCROLL_NEVER) {
                // The axis comes from the targetFlags argument, not from the target's edgeState.
                boolean vertical = (targetFlags & 4096) != 0;
                OverscrollEffect edge;
                if (vertical) {
                    scroller.initVerticalEdges();
                    if (position > 0) {
                        edge = scroller.topEdge;
                        if (edge != null) {
                            edge.absorb(((int) velocity) / 5);
                            showEdge = true;
                        }
                    } else if (position < 0) {
                        edge = scroller.bottomEdge;
                        if (edge != null) {
                            edge.absorb(((int) velocity) / 5);
                            showEdge = true;
                        }
                    }
                } else {
                    scroller.initHorizontalEdges();
                    if (position > 0) {
                        edge = scroller.leftEdge;
                        if (edge != null) {
                            edge.absorb(((int) velocity) / 5);
                            showEdge = true;
                        }
                    } else if (position < 0) {
                        edge = scroller.rightEdge;
                        if (edge != null) {
                            edge.absorb(((int) velocity) / 5);
                            showEdge = true;
                        }
                    }
                }
                if (showEdge) {
                    view.postInvalidateOnAnimation();
                }
            }
        }
        this.overscrollSpring.start(velocity, 5e6f, 0.0f);
        ScrollHelper target = this.target;
        if (target != null) {
            target.removeAnimation(this.overscrollRunnable);
            target.postAnimation(this.overscrollRunnable);
        }
    }

    /**
     * Only state 2 is cleared; other states are left as they are.
     */
    public final void stopTracking() {
        ScrollHelper scroller = this.target;
        if (scroller != null) {
            scroller.removeAnimation(this.endRunnable);
        }
        if (this.state == 2) {
            this.state = 0;
        }
    }


    @Override
    public final void onStop() {
        // Ends only release states 8 and 9; fling and end runnables stay queued.
        cancel(true);
    }

    @Override
    public final void onHandlerChanged(Enablable scrollTarget) {
        // A non-ScrollHelper makes the cast throw; null is accepted and disables the controller.
        this.target = (ScrollHelper) scrollTarget;
    }

    /**
     * Runs the animated scroll of state 10: each frame scrolls the target by the part of
     * deltaX/deltaY that the progress has reached since the previous frame.
     */
    public static final class ScrollAnimator extends FrameAnimator {
        public final OverScrollFlingController controller;

        public ScrollAnimator(OverScrollFlingController controller) {
            this.controller = controller;
        }

        @Override
        public final void onUpdate(double progress) {
            final OverScrollFlingController c = controller;
            final ScrollHelper target = c.target;
            // The scroll stops when state has left 10, for example after resetState.
            if (target == null || c.state != 10) {
                return;
            }
            // Only the increase since the last frame is applied, so the applied total tracks delta
            // times progress. With deltaX 100, progress 0.3 applies 30, and then progress 0.8
            // applies 50, for 80 in all.
            final float dx = (float) (c.deltaX * progress) - c.progressX;
            final float dy = (float) (c.deltaY * progress) - c.progressY;
            c.progressX += dx;
            c.progressY += dy;
            target.scrollImmediately(dx, dy);
        }

        @Override
        public final void onEnd() {
            // finishState runs only if nothing has moved the state off 10 before the end.
            if (controller.state == 10) {
                controller.state = 0;
                controller.finishState();
            }
        }
    }
}
