/*
 * Reads one StateAnimParams tag into per-property target values for one view. Each property that
 * is given stores its value and sets its flag bit, so users apply only the properties that were
 * written. findTarget, with forId at index 8, picks the view. The state ids are written into the
 * shared stateIds array and exposed through animIds, so they must be turned into stateId before
 * the next parse overwrites them.
 */
package app.ui;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view values of one state of one view, built from a StateAnimParams tag (or bare, as the
 * view's default entry). Flags: 0x1000 alpha, 0x2000 scaleX, 0x4000 scaleY, 0x8000 translationX,
 * 0x10000 translationY, 0x20000 rotation, 0x40000 rotationX, 0x80000 rotationY. Attribute
 * indices are positions in AnimatorBase.STATE_ANIM_ATTRS.
 */
public final class StateAnim {

	/**
	 * One shared four-slot array, rewritten by every parse. The inflater turns it into stateId
	 * at once and drops the reference.
	 */
	static final int[] stateIds = new int[4];

	public final View view;
	public int flags;

	public float alpha;
	public float scaleX;
	public float scaleY;
	public float rotation;
	public float rotationX;
	public float rotationY;
	public float translationX;
	public float translationY;

	/** State ids from XML (up to 4), nulled once stateId holds their bits */
	public int[] animIds;
	/** State bits, see RootViewSceneHelper.collectStateAnimBits */
	public int stateId;
	/** 0: applied once, then cleared; other values: kept as the view's active state */
	public int direction;

	/** The view's default (bare) entry; the default entry points at itself. */
	public StateAnim parentEntry = this;
	/** The view's active-scene holder while this anim is its active one */
	public PairHolder holder;

	/**
	 * The bare default entry: flags stay 0, so no property is set, and animIds stays null.
	 */
	public StateAnim(View view) {
		this.view = view;
	}

	public StateAnim(View view, int viewIdx, AttributeSet attrs) {
		final TypedArray a = view.getContext().obtainStyledAttributes(attrs, AnimatorBase.STATE_ANIM_ATTRS, 0, 0);
		this.view = SceneParams.findTarget(view, viewIdx, a, 8, "StateAnimParams", attrs);

		// Each android view property given sets its value and its flag bit.
		int flags = 0;
		if(a.hasValue(0)) {
			alpha = a.getFloat(0, 1);
			flags |= 0x1000;
		}
		if(a.hasValue(1)) {
			// Translations are read as unrounded pixel floats.
			translationX = a.getDimension(1, 0);
			flags |= 0x8000;
		}
		if(a.hasValue(2)) {
			translationY = a.getDimension(2, 0);
			flags |= 0x10000;
		}
		if(a.hasValue(3)) {
			scaleX = a.getFloat(3, 1);
			flags |= 0x2000;
		}
		if(a.hasValue(4)) {
			scaleY = a.getFloat(4, 1);
			flags |= 0x4000;
		}
		if(a.hasValue(5)) {
			rotation = a.getFloat(5, 0);
			flags |= 0x20000;
		}
		if(a.hasValue(6)) {
			rotationX = a.getFloat(6, 0);
			flags |= 0x40000;
		}
		if(a.hasValue(7)) {
			rotationY = a.getFloat(7, 0);
			flags |= 0x80000;
		}
		this.flags = flags;

		// -1 when the attribute is absent.
		direction = a.getInteger(13, -1); // stateDirection

		// Reuses the shared static array; missing state ids are 0.
		final int[] ids = stateIds;
		// All four slots are written on every parse, unlike the scene id chain in SceneParams, so
		// no stale id from an earlier tag survives here.
		ids[0] = a.getResourceId(9, 0);
		ids[1] = a.getResourceId(10, 0);
		ids[2] = a.getResourceId(11, 0);
		ids[3] = a.getResourceId(12, 0);
		animIds = ids;

		a.recycle();
	}

	@Override
	public String toString() {
		return super.toString() + " view=" + view + " flags=0x" + Integer.toHexString(flags) + " stateId=0x" + Integer.toHexString(stateId) +
				" direction=" + direction;
	}
}
