package app.ui;

import android.animation.TimeInterpolator;
import android.graphics.drawable.AnimationDrawable;

/**
 * Maps animation time onto frame positions according to each frame's duration.
 */
public final class FrameInterpolator implements TimeInterpolator {
	public int[] frameDurations;
	public int totalDuration;
	public int frameCount;

	/** @param reverse true - frame durations are taken from the last frame to the first */
	public FrameInterpolator(final AnimationDrawable d, final boolean reverse) {
		final int numFrames = d.getNumberOfFrames();
		frameCount = numFrames;

		int[] frameDurations = this.frameDurations;
		if (frameDurations == null || frameDurations.length < numFrames) frameDurations = this.frameDurations = new int[numFrames];

		int totalDuration = 0;
		for (int i = 0; i < numFrames; i++) {
			totalDuration += frameDurations[i] = d.getDuration(reverse ? numFrames - i - 1 : i);
		}
		this.totalDuration = totalDuration;
	}

	@Override public float getInterpolation(final float input) {
		// Converts input to elapsed milliseconds, rounded. The loop then subtracts whole frame
		// durations to find frame i.
		int t = (int)(input * totalDuration + 0.5f);
		final int count = frameCount;
		final int[] durations = frameDurations;

		int i = 0;
		for (; i < count; i++) {
			final int d = durations[i];
			if (t >= d) t -= d;
			else break;
		}

		// The animated index runs from 0 to count - 1. For durations 100, 100 and 200 with input
		// 0.375, t = 150, so i = 1 with 50 of its 100 left, giving (1 + 0.5) / 2 = 0.75: index 1.
		float result = Math.min(i, count - 1) / (float)(count - 1);

		// Past the last frame i equals count and the result is exactly 1.
		if (i < count) {
			result += (t / (float)durations[i] / (count - 1));
		}

		return result;
	}
}
