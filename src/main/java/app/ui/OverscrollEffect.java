/*
 * Animates and draws an overscroll glow as one filled circle. pull() and absorb() set start and
 * target values for stretch (alpha) and offset (vertical scale), and draw() blends them each frame
 * with a decelerate curve. When a phase ends, draw() moves the state on: absorb springs back, pull
 * decays slowly, and spring back returns to 0. setSize sets the radius, scale and bounds used for
 * drawing, and draw() returns whether another frame is needed.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

/**
 * Renders an overscroll effect: a circle stretched by pulling and absorbed flings, which then springs back.
 */
public final class OverscrollEffect {
	/**
	 * Constants for the 30-degree circle geometry used by setSize.
	 */
	public static final float sinThirtyDegrees = (float)Math.sin(Math.PI / 6f);
	public static final float cosThirtyDegrees = (float)Math.cos(Math.PI / 6f);

	private static final int PULL = 1;
	private static final int ABSORB = 2;
	private static final int SPRING_BACK = 3;
	private static final int PULL_DECAY = 4;

	/**
	 * 0 means idle; isFinished tests for it.
	 */
	public int state = 0;

	public long startTime;
	public float duration;
	public final DecelerateInterpolator interpolator;

	public final Rect bounds = new Rect();
	public float pullDistance;

	public float radius;
	public float scaleY;

	public float offset;
	public float startOffset;
	public float targetOffset;

	public float stretch;
	public float startStretch;
	public float targetStretch;

	public float currentX = 0.5f;
	public float targetX = 0.5f;
	public final Paint paint;

	public OverscrollEffect(final int color) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);

		interpolator = new DecelerateInterpolator();
	}

	/** @return true if the effect is still animating */
	public boolean draw(final Canvas canvas) {
		// Elapsed fraction of the current phase, capped at 1 so that values settle on their
		// targets.
		float time = (AnimationUtils.currentAnimationTimeMillis() - startTime) / duration;
		time = Math.min(time, 1f);
		final float value = interpolator.getInterpolation(time);

		stretch = (targetStretch - startStretch) * value + startStretch;
		offset = (targetOffset - startOffset) * value + startOffset;

		// currentX halves its gap to targetX each frame: from 0.5 toward 1 it goes 0.75, then
		// 0.875.
		currentX = (currentX + targetX) / 2f;

		// Near the end of a phase, the next one is chained. PULL_DECAY switches to SPRING_BACK
		// without restarting timing, so values stay at their targets of 0.
		if (time >= 0.999f) {
			switch (state) {
			case ABSORB:
				// spring back
				state = SPRING_BACK;
				startTime = AnimationUtils.currentAnimationTimeMillis();
				duration = 600;

				startStretch = stretch;
				startOffset = offset;

				targetStretch = 0f;
				targetOffset = 0f;
				break;
			case PULL:
				// slow decay after the pull
				state = PULL_DECAY;
				startTime = AnimationUtils.currentAnimationTimeMillis();
				duration = 2000;

				startStretch = stretch;
				startOffset = offset;

				targetStretch = 0f;
				targetOffset = 0f;
				break;
			case PULL_DECAY:
				state = SPRING_BACK;
				break;
			case SPRING_BACK:
				state = 0;
				break;
			}
		}

		final float cx = bounds.centerX();
		// The centre sits radius above the bounds height, so the circle's lowest point touches it.
		final float rY = bounds.height() - radius;

		// stretch
		canvas.scale(1f, Math.min(offset, 1f) * scaleY, cx, 0f);

		// draw
		final float x = (Math.max(0f, Math.min(currentX, 1f)) - 0.5f); // left side: -0.5, right side: 0.5
		// Shifts up to a quarter of the width either way: currentX 1 gives 0.5 * width / 2.
		final float tdx = x * bounds.width() / 2f;
		// Stretch never exceeds 0.5, so alpha ranges up to 127.
		paint.setAlpha((int)(255 * stretch));

		canvas.drawCircle(cx + tdx, rY, radius, paint);

		// if the SPRING_BACK is finished, set state to 0, but still report this frame as animating
		final boolean finishRelease = state == SPRING_BACK && offset == 0f;
		if (finishRelease) state = 0;

		return state != 0 || finishRelease;
	}

	public void absorb(final int velocity) {
		state = ABSORB;

		// Speed is clamped to 100..10000.
		final int pv = Math.min(Math.max(100, Math.abs(velocity)), 10_000);

		startTime = AnimationUtils.currentAnimationTimeMillis();
		// Duration grows linearly with speed: 100 gives 2.15 ms, 10000 gives 200.15 ms.
		duration = 0.15f + (pv * 0.02f);

		startStretch = 0.3f;
		startOffset = Math.max(offset, 0f);

		// pv / 100 is integer division, so 150 counts as 1: 0.025 + 1 * 150 * 0.00015 / 2 =
		// 0.03625, capped at 1.
		targetOffset = Math.min(0.025f + (pv / 100 * pv * 0.00015f / 2), 1f);
		// Grows with speed up to 0.5 but never drops below the 0.3 start: 10000 gives min(0.6,
		// 0.5) = 0.5.
		targetStretch = Math.max(startStretch, Math.min(pv * 6 * 1e-05f, 0.5f));

		targetX = 0.5f;
	}

	public void pull(final float deltaDistance, final float x) {
		final long now = AnimationUtils.currentAnimationTimeMillis();
		targetX = x;

		// A pull during a running decay only moves targetX; stretch and offset keep decaying.
		if (state == PULL_DECAY && now - startTime < duration) return;

		if (state != PULL) offset = Math.max(0f, offset);

		state = PULL;
		startTime = now;
		duration = 167;

		// The distance accumulates across calls; a non-positive total resets it and the offset to
		// 0.
		pullDistance += deltaDistance;

		stretch = startStretch = Math.min(0.5f, stretch + ((Math.abs(deltaDistance) * 0.8f)));

		if (pullDistance <= 0f) {
			pullDistance = 0f;
			offset = startOffset = 0f;
		} else {
			// The offset rises with the square root of distance times height and stays 0 until
			// term reaches 0.3: a product of 4 gives term 0.5 and offset (0.5 - 0.3) / 0.7 ≈
			// 0.286.
			final double term = 1.0f - 1.0f / Math.sqrt(Math.abs(pullDistance) * bounds.height());
			offset = startOffset = (float)(Math.max(0.0, term - 0.3) / 0.7);
		}

		// Targets equal the current values, so draw holds them during the 167 ms pull phase, and
		// the decay starts afterwards.
		targetStretch = stretch;
		targetOffset = offset;
	}

	public void release() {
		pullDistance = 0f;

		// Only a pull or a decay springs back; absorb and idle states carry on unchanged.
		if (state != PULL && state != PULL_DECAY) return;

		state = SPRING_BACK;
		startStretch = stretch;
		startOffset = offset;
		targetStretch = 0f;
		targetOffset = 0f;
		startTime = AnimationUtils.currentAnimationTimeMillis();
		duration = 600;
	}

	public void setSize(final int width, final int height, final float displacement) {
		// r = 2 * width * displacement, and h = r * (1 - cos 30°) is the height of the cap cut by
		// a 30-degree half angle: width 100 and displacement 0.5 give r 100 and h ≈ 13.4.
		final float r = width * displacement / sinThirtyDegrees;
		final float y = cosThirtyDegrees * r;
		final float h = r - y;

		final float r2 = height * 0.75f / sinThirtyDegrees;
		final float y2 = r2 - (cosThirtyDegrees * r2);

		radius = r;
		// scaleY shrinks the circle to fit a cap based on 0.75 * height, never above 1; with h at
		// 0 it stays 1.
		scaleY = h > 0.0f ? Math.min(y2 / h, 1.0f) : 1.0f;

		// The bounds height is the cap height, limited to the view height.
		bounds.set(bounds.left, bounds.top, width, (int)Math.min(height, h));
	}

	public boolean isFinished() {
		return state == 0;
	}
}
