/*
 * Reads the behavior xml attributes once into immutable fields, taking each value by its index in
 * AnimatorBase.behaviorStyleable with a fixed default. Millisecond times are turned into seconds,
 * a negative time becomes 0 (or, for the exit time, the enter time), and the typed array is
 * recycled before the constructor returns.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/** Holder for behavior xml attribute values. */
public final class BehaviorAttributes {
	public final float animTimeS;
	public final float animExitTimeS;
	public final float manualAnimTimeS;
	public final float commitDistancePx;
	public final float thresholdRatioForCommit;

	public final int dragDirection;
	public final int backgroundResId;
	public final int iconResId;

	public final boolean allowScrollDragging;
	public final boolean pinned;

	public BehaviorAttributes(final Context c, final AttributeSet attrs) {
		final TypedArray a = c.obtainStyledAttributes(attrs, AnimatorBase.behaviorStyleable);

		dragDirection = a.getInteger(5, 1);

		final int animTimeMs = a.getInteger(1, 250);
		float animTimeS = 0;
		// A negative value gives 0 seconds; otherwise the value is ms / 1000, so the default 250
		// gives 0.25.
		if (animTimeMs >= 0) {
			animTimeS = animTimeMs / 1000f;
		}
		this.animTimeS = animTimeS;

		// defaults to the enter anim time
		final int exitTimeMs = a.getInteger(0, -1);
		// Starts from the converted enter time, so an absent exit attribute (default -1) reuses
		// it: enter 400 ms with no exit gives 0.4 for both.
		float exitTimeS = animTimeS;
		if (exitTimeMs >= 0) {
			exitTimeS = exitTimeMs / 1000f;
		}
		this.animExitTimeS = exitTimeS;

		final int manualAnimTimeMs = a.getInteger(3, 500);
		float manualAnimTimeS = 0;
		if (manualAnimTimeMs >= 0) {
			manualAnimTimeS = manualAnimTimeMs / 1000f;
		}
		this.manualAnimTimeS = manualAnimTimeS;

		allowScrollDragging = a.getBoolean(4, true);
		pinned = a.getBoolean(8, false);
		thresholdRatioForCommit = a.getFloat(6, 0.8f);
		commitDistancePx = a.getDimensionPixelSize(7, 1000);

		backgroundResId = a.getResourceId(2, 0);
		iconResId = a.getResourceId(9, 0);

		// Recycle only after the last read; the array must not be used afterwards.
		a.recycle();
	}

	@Override public String toString() {
		return super.toString() + " animTimeS="+animTimeS + " animExitTimeS="+animExitTimeS + " manualAnimTimeS="+manualAnimTimeS +
			   " thresholdRatioForCommit="+thresholdRatioForCommit + " dragDirection="+dragDirection + " allowScrollDragging="+allowScrollDragging;
	}
}
