/*
 * Records a scroll motion at its start: distance, a speed with a floor, a factor derived from it,
 * the animation-clock start time, and a progress beginning at 0, or at the full distance when
 * reversed.
 */
package app.ui;

import android.view.animation.AnimationUtils;

public final class ScrollerState {
  public float velocity;
  public float distance;
  public long startTime;
  public float factor;
  public boolean finished;
  public float progress;
  public boolean reversed;
  public CubicBezierConfig owner;

  public ScrollerState(CubicBezierConfig owner) {
    this.owner = owner;
  }

  public final void start(float distance, float speed, boolean reversed) {
    this.distance = distance;
    // Speed has a floor of distance/1500, e.g. distance 3000 raises any lower speed to 2, which
    // makes factor 1/1000.
    final float clampedSpeed = Math.max(speed, distance / 1500.0f);
    this.velocity = clampedSpeed;
    this.factor = 1.0f / (clampedSpeed * 500.0f);
    this.startTime = AnimationUtils.currentAnimationTimeMillis();
    this.finished = false;
    float value;
    if (!reversed) {
      value = 0.0f;
    } else {
      value = distance;
    }

    this.progress = value;
    this.reversed = reversed;
  }
}
