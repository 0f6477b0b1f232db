/*
 * Turns a vertical drag into progress of a scene transition on target, which must be a
 * RootViewSceneHelper. canStartScroll checks the down point, records where and from what progress
 * the drag begins, starts the scene and sets dragDirection; onTouchDrag converts raw vertical
 * movement into a damped progress ratio; onScrollBy decides from velocity and progress whether to
 * commit, starts the settling transition and sets dragDirection back to 0. The callback supplies
 * the drag range, default scene and permission to finish, and is told when dragging starts and
 * ends.
 */
package app.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public final class ScrollState implements OverScrollListener {
    public Dismissable callback;
    public boolean canSwipe;
    public float offset;
    /**
     * 0 when no drag is active, otherwise 2 or 3 as set in canStartScroll; TouchController reads
     * it on ACTION_UP.
     */
    public int dragDirection;
    public final PointF downPoint = new PointF();
    public SwipeDirectionListener listener;
    /**
     * Progress the drag starts from, added to the movement ratio in onTouchDrag.
     */
    public float settleOffset;
    public boolean reversed;
    public final View swipeView;
    public BehaviorAttributes settings;
    public boolean cancelled;
    public Scene target;

    public ScrollState(
            Dismissable callback,
            View swipeView,
            SwipeDirectionListener listener,
            BehaviorAttributes settings
    ) {

        this.listener = listener;
        this.swipeView = swipeView;
        this.callback = callback;
        this.settings = settings;
        // A configured dragDirection of 2 flips the sign of vertical movement in onTouchDrag.
        this.reversed = settings.dragDirection == 2;
    }

    @Override
    public boolean canStartScroll(MotionEvent ev, PointF downPoint, float downX, float downY) {
        // Bounds are checked on the downPoint argument against swipeView's size, while the field
        // keeps raw screen coordinates.
        if (target == null
                || downPoint.x < 0
                || downPoint.y < 0
                || downPoint.x > swipeView.getWidth()
                || downPoint.y > swipeView.getHeight()) {

            return false;
        }
        this.downPoint.set(ev.getRawX(), ev.getRawY());
        // The drag range in pixels equals progress 1. onTouchDrag and onScrollBy divide by it, so a
        // zero range gives infinite or NaN progress.
        this.offset = callback.getDragRange();

        final RootViewSceneHelper interactiveTarget = (RootViewSceneHelper) target;
        final int targetSceneId;
        if (interactiveTarget.state == 1) {
            if (!interactiveTarget.lastFadeFlag) {
                return false;
            }
            targetSceneId = interactiveTarget.sceneId;
            float progress = interactiveTarget.ratio;
            // Example: a transition paused at ratio 0.4 resumes the drag from 0.4; at 1 or beyond
            // it starts from 0.
            this.settleOffset = (progress >= 1.0f) ? 0.0f : progress;
        } else {
            this.settleOffset = 0.0f;
            targetSceneId = callback.getDefaultSceneId();
        }
        canSwipe = callback.canFinish(true);
        // Integer.MIN_VALUE means there is no scene to start, and the drag begins only when
        // setSceneNow returns 1.
        if (targetSceneId != Integer.MIN_VALUE
                && interactiveTarget.setSceneNow(targetSceneId, false, true, false) == 1) {
            // 2 for a reversed drag, 3 otherwise
            dragDirection = reversed ? 2 : 3;
            callback.onDragStarted();
            return true;
        }

        return false;
    }

    @Override
    public void onScrollBy(float velocityX, float velocityY) {
        if (target == null) {
            return;
        }
        // A cancelled drag, or one the callback won't let finish, settles on progress alone.
        float effectiveVelocity = cancelled || !canSwipe ? 0 : velocityY;

        final RootViewSceneHelper interactive = (RootViewSceneHelper) target;

        boolean commit;
        if (interactive.state == 1) {
            float progress = interactive.ratio;
            if (dragDirection == 3) {
                // Example with commitDistancePx 1000 and threshold 0.5: velocity 1500 commits at
                // any progress, -1500 never commits, and 0 commits only above progress 0.5; the
                // other direction swaps the velocity signs.
                commit = !(effectiveVelocity < -settings.commitDistancePx)
                        && (effectiveVelocity > settings.commitDistancePx
                                || progress > settings.thresholdRatioForCommit);
            } else {
                commit = !(effectiveVelocity > settings.commitDistancePx)
                        && (effectiveVelocity < -settings.commitDistancePx
                                || progress > settings.thresholdRatioForCommit);
            }

            float velocityValue = commit ? Math.abs(effectiveVelocity) / offset : 0.0f;
            float duration = settings.manualAnimTimeS;

            // progress becomes the distance left to the chosen end, floored at 0.25 and used to
            // scale duration; for example manualAnimTimeS 0.4 with progress 0.7 gives 0.12 when
            // committing and 0.28 when not.
            if (progress < 0.0f) {
                progress = -progress;
                if (commit) progress += 1.0f;
            } else if (progress > 1.0f) {
                if (commit) progress = 1.0f - progress;
            } else {
                if (commit) progress = 1.0f - progress;
            }

            if (progress < 0.25f) progress = 0.25f;
            duration = duration * progress;
            callback.onDragFinished(true);
            interactive.startTransition(commit, velocityValue, duration, 3, 0.5f, listener);
        } else {
            callback.onDragFinished(false);
        }
        dragDirection = 0;
    }

    @Override
    public void onTouchDrag(MotionEvent ev, float velocityX, float velocityY, PointF downPoint) {
        if (target == null) {
            callback.onDragFinished(false);
            return;
        }

        float dy = reversed ?
                this.downPoint.y - ev.getRawY() :
                ev.getRawY() - this.downPoint.y;

        // Example: offset 500, settleOffset 0 and dy 600 give 1.2; the 0.2 overshoot damps to
        // 0.05*ln(5), about 0.08, for a progress of about 1.08.
        float progress = settleOffset + (dy / offset);
        float linePos = 0.0f;
        if (progress > 1.0f) {
            linePos = 1.0f - progress;
        } else if (progress < 0.0f) {
            linePos = -progress;
        }
        // When finishing is not allowed, all movement is damped with its sign kept, so progress
        // 0.3 becomes about 0.097.
        if (!canSwipe) {
            linePos = progress;
        }
        // Movement beyond the allowed range is damped logarithmically
        if (linePos != 0) {
            float abLinePos = Math.abs(linePos);
            float coef = 0.05f;
            abLinePos = coef * (float) Math.log((abLinePos / coef) + 1.0f);
            if (!canSwipe) {
                progress = progress > 0 ? abLinePos : -abLinePos;
            } else {
                progress =
                        progress > 1.0f
                                ? 1.0f + abLinePos
                                : (progress < 0.0f ? -abLinePos : progress);
            }
        }

        final RootViewSceneHelper interactive = (RootViewSceneHelper) target;
        if (interactive.lastFadeFlag) {
            interactive.setRatio(progress, false, 2, 0.2f);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void onStop() {
    }

    /**
     * The handler passed in is ignored.
     */
    @Override
    public void onHandlerChanged(Enablable nextHandler) {
    }
}
