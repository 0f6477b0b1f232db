/*
 * Runs a one-shot decelerating motion. start fixes the duration, distance and time origin; then,
 * each frame, getValue maps elapsed time through the curve and returns only the distance added
 * since the previous call, updating velocity from that step. finished guards getValue, which
 * returns 0 once the end is reached.
 */
package app.ui;

import android.view.animation.AnimationUtils;

/**
 * A decaying motion along a curve, stepped once per frame: getValue returns the distance moved
 * since the previous call, and velocity follows it (px/s).
 */
public final class SpringAnimator {
	public final CubicBezierConfig curve;
	public float velocity;
	public boolean finished = true;
	/** Total distance of the motion, signed like the start velocity. */
	public float distance;
	/** Seconds the motion takes. */
	public float duration;
	public float epsilon;
	public long startTime;
	public long lastTime;
	/** Distance covered up to the last getValue. */
	public float position;

	public SpringAnimator(CubicBezierConfig curve) {
		this.curve = curve;
	}

	/**
	 * The motion takes |velocity| / deceleration seconds plus extraTime, and starts at velocity:
	 * its distance is scaled by the curve's starting slope.
	 */
	public final void start(float velocity, float deceleration, float extraTime) {
		final float duration = Math.abs(velocity) / deceleration + extraTime;
		this.duration = duration;
		// Matches ScrollerState.factor: finer for longer motions.
		epsilon = duration > 0f ? 1f / (duration * 500f) : 0.001f;
		// Example: velocity 1000, deceleration 2000 and extraTime 0.1 give a duration of 0.6 s; if
		// the curve reaches 0.03 at 0.01, the slope is 3 and the distance is 200. Slopes under 1
		// are clamped to 1.
		final float slope = Math.max(1f, curve.interpolate(0.01f, 0.0001f) / 0.01f);
		distance = velocity * duration / slope;
		this.velocity = velocity;
		position = 0f;
		finished = false;
		startTime = lastTime = AnimationUtils.currentAnimationTimeMillis();
	}

	public final float getValue() {
		if( finished ) {
			return 0f;
		}
		final long now = AnimationUtils.currentAnimationTimeMillis();
		float t = duration > 0f ? (now - startTime) / 1000f / duration : 1f;
		if( t >= 1f ) {
			t = 1f;
			finished = true;
		}
		final float pos = distance * curve.interpolate(t, epsilon);
		final float delta = pos - position;
		position = pos;
		if( finished ) {
			velocity = 0f;
		} else if( now > lastTime ) {
			// Skipped when no millisecond has passed, so there is no division by zero.
			velocity = delta * 1000f / (now - lastTime);
		}
		lastTime = now;
		return delta;
	}
}
