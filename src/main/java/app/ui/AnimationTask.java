/*
 * Runs one frame of an OverScrollFlingController animation, with kind choosing the step: 0 is the
 * fling spring, 1 the overscroll spring, 2 the release animation, and any other value a time-based
 * scroll. Each step reads the controller's target, scrolls it on a single axis and then checks
 * target.overscrollDistance. From that it either hands off to a release or nested fling on the
 * controller, or reposts the controller's runnable for that step through postAnimation. A step
 * does nothing when the controller's state no longer matches it (1 for springs, 8 or 9 for
 * release, 2 for time-based). Because nothing is reposted then, that ends the frame chain.
 */
package app.ui;

import android.view.animation.AnimationUtils;

public final class AnimationTask implements Runnable {
    /**
     * Selects the branch in run: 0, 1 and 2 have their own steps, and every other value falls to
     * the time-based step.
     */
    public final int kind;
    public final OverScrollFlingController owner;

    public AnimationTask(OverScrollFlingController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Stays 0 for vertical scrolling; when horizontal, each branch moves its value into dx and
        // zeroes the vertical part, so only one axis ever scrolls.
        float dx = 0.0f;
        switch (kind) {
            case 0: {
                // Fling spring step
                OverScrollFlingController controller = owner;
                ScrollHelper target = controller.target;
                // A state other than 1 means the controller has moved on, so the step neither
                // scrolls nor reposts itself.
                if (target != null && controller.state == 1) {
                    float value = controller.flingSpring.getValue();
                    if (owner.horizontal) {
                        dx = value;
                        value = 0.0f;
                    }
                    target.scrollImmediately(dx, value);
                    int distance = target.overscrollDistance;
                    int edge = target.edgeState;
                    // Once the spring settles, positive overscroll goes to releaseStart(false) and
                    // negative to releaseEnd. Zero resets state to 0 and calls finishState.
                    if (owner.flingSpring.finished) {
                        if (distance > 0) {
                            owner.releaseStart(false);
                        } else if (distance < 0) {
                            owner.releaseEnd();
                        } else {
                            owner.state = 0;
                            owner.finishState();
                        }
                    } else if (distance != 0) {
                        owner.onNestedFling(distance, edge, owner.flingSpring.velocity);
                    } else {
                        // Not at an edge and not finished, so the next fling frame is queued on
                        // the target.
                        ScrollHelper current = owner.target;
                        if (current != null) {
                            current.postAnimation(owner.flingRunnable);
                        }
                    }
                }
                return;
            }
            case 1: {
                // Overscroll spring step
                OverScrollFlingController controller = owner;
                ScrollHelper target = controller.target;
                if (target != null && controller.state == 1) {
                    float value = controller.overscrollSpring.getValue();
                    if (owner.horizontal) {
                        dx = value;
                        value = 0.0f;
                    }
                    target.scrollImmediately(dx, value);
                    int distance = target.overscrollDistance;
                    int edge = target.edgeState;
                    // Checked before the finished test, so overscroll turning positive while
                    // wasPositive is false always goes to onNestedFling with distance 0, even on
                    // the spring's last frame.
                    if (!owner.wasPositive && distance > 0) {
                        owner.onNestedFling(0, edge, owner.overscrollSpring.velocity);
                    } else if (owner.overscrollSpring.finished) {
                        if (distance > 0) {
                            owner.releaseStart(false);
                        } else if (distance < 0) {
                            owner.releaseEnd();
                        } else {
                            owner.state = 0;
                            owner.finishState();
                        }
                    } else {
                        ScrollHelper current = owner.target;
                        if (current != null) {
                            current.postAnimation(owner.overscrollRunnable);
                        }
                    }
                }
                return;
            }
            case 2: {
                // Release animation step
                OverScrollFlingController controller = owner;
                ScrollHelper target = controller.target;
                if (target != null) {
                    int state = controller.state;
                    // Only the two release states animate here; any other state drops the frame.
                    if (state == 9 || state == 8) {
                        ScrollerState animator = controller.releaseAnimator;
                        // Elapsed milliseconds are turned into seconds and divided by
                        // animator.velocity, capped at 1. For example, 250 ms elapsed with
                        // velocity 0.5 gives 0.5.
                        float timeFraction = Math.min(1.0f, (AnimationUtils.currentAnimationTimeMillis() - animator.startTime) / 1000.0f / animator.velocity);
                        float interpolated = animator.owner.interpolate(timeFraction, animator.factor);
                        if (interpolated >= 1.0f) {
                            animator.finished = true;
                            interpolated = 1.0f;
                        }
                        boolean reversed = animator.reversed;
                        // A reversed animation runs from distance back toward 0 instead of from 0
                        // up to distance.
                        float fraction = reversed ? 1.0f - interpolated : interpolated;
                        float distance = animator.distance;
                        float position = fraction * distance;
                        // Snaps within half a pixel of the end. With distance 100, a position of
                        // 99.6 becomes exactly 100 and marks the animator finished.
                        if (!reversed && position >= distance - 0.5f || reversed && position <= 0.5f) {
                            animator.finished = true;
                            position = reversed ? 0.0f : distance;
                        }
                        // Only the change since the previous frame is scrolled; progress keeps the
                        // last absolute position so the steps add up to the full distance.
                        float delta = position - animator.progress;
                        animator.progress = position;
                        if (owner.horizontal) {
                            dx = delta;
                            delta = 0.0f;
                        }
                        target.scrollImmediately(dx, delta);
                        int overscroll = target.overscrollDistance;
                        // In state 9 any positive overscroll switches to releaseStart(true).
                        // Otherwise the timer restarts until the animator finishes, and then state
                        // resets to 0.
                        if (owner.state == 9 && overscroll > 0) {
                            owner.releaseStart(true);
                        } else if (!owner.releaseAnimator.finished) {
                            owner.startTimer(false);
                        } else {
                            owner.state = 0;
                            owner.finishState();
                        }
                    }
                }
                return;
            }
            default: {
                // Time-based scroll step
                OverScrollFlingController controller = owner;
                ScrollHelper target = controller.target;
                // Runs only in state 2 and keeps reposting itself while that state lasts.
                if (target != null && controller.state == 2) {
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    // lastEventTime is updated every frame, so elapsed always measures the time
                    // since the previous frame.
                    long elapsed = now - owner.lastEventTime;
                    owner.lastEventTime = now;
                    float offset = elapsed * 0.0F / 1000.0F;
                    if (owner.horizontal) {
                        dx = offset;
                        offset = 0.0f;
                    }
                    // applyScroll is called only when offsetScroll reports true.
                    if (target.offsetScroll(dx, offset)) {
                        target.applyScroll();
                    }
                    // State is checked again after scrolling, so a change made during the scroll
                    // stops the chain.
                    if (owner.state == 2) {
                        ScrollHelper current = owner.target;
                        if (current != null) {
                            current.postAnimation(owner.endRunnable);
                        }
                    }
                }
                return;
            }
        }
    }
}
