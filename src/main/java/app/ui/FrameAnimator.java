/*
 * Moves a value from startValue to endValue over durationMs, reposting itself to the Choreographer
 * each frame and reporting every value to onUpdate. The linear time fraction can pass through the
 * inherited interpolator first. start fixes values, duration and flags and posts the first frame.
 * Each step either reposts or calls stop, which clears the running bit and, when listeners are
 * triggered, delivers endValue and then onEnd. Bits in flags record running state, direction and
 * whether to stop early past threshold.
 */
package app.ui;

import android.animation.TimeInterpolator;
import android.view.Choreographer;
import android.view.animation.AnimationUtils;

public abstract class FrameAnimator extends AnimatorBase implements Runnable, Choreographer.FrameCallback {
  public double startValue;
  public double endValue;
  public long startTime;
  public long durationMs;
  // 4 = running, 2 = apply the end value when finished, 8 = moving forward, 16 = stop past the threshold
  public int flags;
  /**
   * Read only when bit 16 is set: step then stops as soon as the interpolated progress exceeds
   * this value.
   */
  public double threshold = 1.0;
  public final Choreographer choreographer;

  public FrameAnimator() {
    this.choreographer = Choreographer.getInstance();
    this.interpolator = null;
  }

  /**
   * All times here use the unit of currentTimeMillis. doFrame converts frame nanoseconds into it,
   * and durationMs is compared against it.
   */
  public final void step(long currentTimeMillis) {
    if ((this.flags & 4) != 0) {
      boolean stop = true;
      // A zero startTime marks a fresh run, so the first step takes its own time as the start and
      // reports progress 0.
      if (this.startTime == 0L) {
        this.startTime = currentTimeMillis;
      }

      long d = currentTimeMillis - this.startTime;
      double progress;
      // Elapsed time at or past the duration clamps to 1.0; otherwise e.g. 50 ms out of 200 gives
      // 0.25.
      if (d >= this.durationMs) {
        progress = 1.0;
      } else {
        progress = (double)d / this.durationMs;
      }

      TimeInterpolator interpol = this.interpolator;
      if (interpol != null) {
        progress = interpol.getInterpolation((float)progress);
      }

      // Linear mix of the two ends, e.g. start 10, end 30 and progress 0.25 give 15.
      double newProgress = this.startValue + (this.endValue - this.startValue) * progress;
      int flags = this.flags;
      // The run continues only while time remains and, with bit 16 set, progress has not passed
      // threshold. A stopping step never calls onUpdate itself; stop supplies endValue instead.
      if (currentTimeMillis < this.startTime + this.durationMs && ((flags & 16) == 0 || progress <= this.threshold)) {
        stop = false;
      }

      if (stop) {
        // No callback removal is needed here, since any step still pending finds the running bit
        // cleared and returns.
        this.stop(true, false);
      } else {
        this.onUpdate(newProgress);
        this.choreographer.postFrameCallback(this);
      }
    }

  }

  public final FrameAnimator start(long duration, double startValue, double endValue, boolean isRelative) {
    // Restarting drops the pending frame first, so one animator never has two callbacks driving
    // it.
    if ((this.flags & 4) != 0) {
      this.choreographer.removeFrameCallback(this);
    }

    long durationMs = duration;
    boolean move = endValue >= startValue;
    // a relative duration is scaled by the part of the full 0..1 range that is covered
    if (isRelative && move && (startValue != 0.0 || endValue != 1.0)) {
      // For example, a duration of 400 over 0.25 to 0.75 becomes 200; a result of 0 is raised to
      // 1.
      durationMs = Math.round((endValue - startValue) * durationMs);
      if (durationMs < 0L) {
        durationMs = 0L;
      }

      if (durationMs == 0L) {
        durationMs = 1L;
      }
    } else if (isRelative && !move && (startValue != 1.0 || endValue != 0.0)) {
      durationMs = Math.round((startValue - endValue) * durationMs);
      if (durationMs < 0L) {
        durationMs = 0L;
      }

      if (durationMs == 0L) {
        durationMs = 1L;
      }
    }

    this.startValue = startValue;
    this.endValue = endValue;
    this.startTime = 0L;
    this.durationMs = durationMs;
    if (move) {
      this.flags |= 8;
    } else {
      this.flags &= ~8;
    }

    // Bit 2 makes stop deliver endValue, and bit 4 marks the run as active for step.
    this.flags = this.flags | 1 | 2 | 4;
    this.choreographer.postFrameCallback(this);
    return this;
  }

  public final FrameAnimator stop(boolean triggerListeners, boolean removeCallbacks) {
    if ((this.flags & 4) != 0) {
      if (removeCallbacks) {
        this.choreographer.removeFrameCallback(this);
      }

      int v = this.flags & ~4;
      this.flags = v;
      if (triggerListeners) {
        // Because start always sets bit 2, a normal finish ends with onUpdate(endValue) followed
        // by onEnd.
        if ((v & 2) != 0) {
          this.onUpdate(this.endValue);
        }

        this.onEnd();
      }
    }

    return this;
  }

  public FrameAnimator cancel() {
    // Cancel removes the pending frame and skips both onUpdate and onEnd.
    return this.stop(false, true);
  }

  public void onEnd() {
  }

  public abstract void onUpdate(double progress);

  @Override
  public final void doFrame(long frameTimeNanos) {
    this.step(frameTimeNanos / 1000000L);
  }

  @Override
  public final void run() {
    // Lets the animator also be posted as a plain Runnable that steps on the animation clock.
    this.step(AnimationUtils.currentAnimationTimeMillis());
  }

  public final boolean isRunning() {
    return (this.flags & 4) != 0;
  }

  @Override
  public final String toString() {
    return super.toString() + " running=" + this.isRunning();
  }
}
