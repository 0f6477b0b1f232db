package app.ui;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;

/** Runs the frames of an AnimationDrawable with an ObjectAnimator timed by the frame durations. */
public final class FrameAnimator2 extends AnimatorBase {
	public final boolean reversible;
	public final ObjectAnimator animator;

	/** @param reverse true - from frameCount-1 to 0, false - from 0 to frameCount-1  */
	public FrameAnimator2(final AnimationDrawable d, final boolean reverse, final boolean reversible) {
		super(null);
		final int numFrames = d.getNumberOfFrames();

		final int start = (reverse ? numFrames - 1 : 0);
		final int stop = (reverse ? 0 : numFrames - 1);

		final FrameInterpolator interpolator = new FrameInterpolator(d, reverse);

		// Animates the drawable's "currentIndex" from start to stop; FrameInterpolator bends time
		// so each frame stays up for its own duration.
		final ObjectAnimator oa = ObjectAnimator.ofInt(d, "currentIndex", start, stop);
		AnimatorHelper.configure(oa, true);
		// The duration is the sum of all frame durations, in milliseconds.
		oa.setDuration(interpolator.totalDuration);
		oa.setInterpolator(interpolator);

		this.reversible = reversible;
		animator = oa;
	}

	@Override
	public final boolean isReversible() {
		return reversible;
	}
	@Override
	public void reverse() {
		animator.reverse();
	}
	@Override
	public void start() {
		animator.start();
	}
	@Override
	public void cancel() {
		animator.cancel();
	}
}
