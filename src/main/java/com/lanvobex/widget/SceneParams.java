/*
 * Holds `UNSET_IDS`, a six-slot array filled with -1, and `CapturedSceneParams`, which records
 * scene animation settings for one view. The attribute constructor picks the target view by id, by
 * the parent, by the root or by child index. It then reads up to six scene ids, a base scene,
 * visibility, alpha, a recalc ratio, scale, elevation and several boolean options. Each attribute
 * found sets a bit in `flags`. Both constructors point `selfRef` at the instance.
 */
package com.lanvobex.widget;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AnimParams;
import unnamed.ViewFinder;

/**
 * Scene animation parameters read from XML attributes.
 */
public final class SceneParams {

	/**
	 * Template that the attribute constructor clones; -1 marks an unused slot and the end of the
	 * id list.
	 */
	@NonNull static final int[] UNSET_IDS = new int[6];

	static {
		for(int i = 0; i < UNSET_IDS.length; i++) {
			UNSET_IDS[i] = -1;
		}
	}

	public static class CapturedSceneParams implements AnimParams {

		@NonNull
		public final View view;

		@NonNull
		public final Rect fromRect = new Rect();
		@NonNull
		public final Rect toRect = new Rect();

		public int flags;
		public int baseScene;
		public float recalcRatio;

		public int toVis;
		public int fromVis;
		public float toScale;
		public float fromScale;
		public float toAlpha;
		public float fromAlpha;
		@Nullable
		public Object perViewParams;

		@NonNull
		public int[] sceneIds = UNSET_IDS;

		public float fromElevation;
		public float toElevation;

		public @Nullable ViewGroup.LayoutParams fromLP;
		public @Nullable ViewGroup.LayoutParams toLP;

		public @NonNull CapturedSceneParams selfRef;

		public @Nullable ViewFinder.Interpolator interpolator;

		public CapturedSceneParams(@NonNull View view) {
			this.view = view;

			selfRef = this;
		}

		/**
		 * Here `view` is the parent `ViewGroup` that holds the parameters; the target is resolved
		 * from it.
		 */
		public CapturedSceneParams(@NonNull View view, int viewIdx, @Nullable AttributeSet attrs) {
			selfRef = this;

			TypedArray ta = view.getContext().obtainStyledAttributes(attrs, R.styleable.aD, 0, 0);
			final ViewGroup parent = (ViewGroup)view;
			final int forId;
			final View targetView;
			// A resource id selects a descendant. The integer 0 selects the parent, -1 selects the
			// root view, and any other integer throws `InflateException`.
			if(ta.hasValue(R.styleable.aM)) {
				forId = ta.getResourceId(R.styleable.aM, -1);
				if(forId != -1) {
					targetView = ViewFinder.find(parent, forId, -1);
				} else {
					final int action = ta.getInteger(R.styleable.aM, Integer.MIN_VALUE);
					if(action == 0) { // parent
						targetView = parent;
					} else if(action == -1) { // root
						targetView = view.getRootView();
					} else {
						throw new InflateException("bad forId value=" + action + " parent=" + view);
					}
				}
			} else {
				forId = -1;
				// Without a `forId` attribute, the child at `viewIdx` becomes the target.
				targetView = ViewFinder.find(parent, -1, viewIdx);
			}
			// The typed array is recycled before throwing, because the exception skips the recycle
			// at the end.
			if(targetView == null) {
				ta.recycle();
				throw new InflateException("failed to attach SceneParams - no children view above this tag in parent=" + parent + " or bad forId=" +
						(forId != -1 ? view.getResources().getResourceEntryName(forId) : "-1") + " " + (attrs != null? attrs.getPositionDescription() : ""));
			}
			this.view = targetView;

			// The scene may be given as a resource id or a plain integer; -1 from both lookups
			// throws.
			int sceneId = ta.getResourceId(R.styleable.aQ, -1);
			if(sceneId == -1) {
				sceneId = ta.getInteger(R.styleable.aQ, -1);
			}
			if(sceneId == -1) {
				ta.recycle();
				throw new InflateException("bad sceneId for SceneParams view=" + this.view);
			}

			int flags = 0;

			// Each instance fills its own copy of the unset ids
			sceneIds = UNSET_IDS.clone();
			sceneIds[0] = sceneId;
			// Each slot is read only while the previous one was set, so the list stops at the
			// first -1. E.g. ids A and B with no third give [A, B, -1, -1, -1, -1], and 0x80 is
			// set because a second id exists.
			if(sceneIds[0] != -1 && (sceneIds[1] = ta.getResourceId(R.styleable.aR, -1)) != -1) {
				flags |= 0x80; // multiple scenes
				if((sceneIds[2] = ta.getResourceId(R.styleable.aS, -1)) != -1 && (sceneIds[3] = ta.getResourceId(R.styleable.aT, -1)) != -1 &&
						(sceneIds[4] = ta.getResourceId(R.styleable.aU, -1)) != -1) {
					sceneIds[5] = ta.getResourceId(R.styleable.aV, -1);
				}
			}

			// Present but not a resource id means the zero scene (0); absent means -1.
			if(ta.hasValue(R.styleable.aL)) {
				baseScene = ta.getResourceId(R.styleable.aL, -1);
				if(baseScene == -1) {
					// Use zero scene
					baseScene = 0;
				}
			} else {
				baseScene = -1;
			}

			final int vis = ta.getInteger(R.styleable.aH, -1); // Default is use parent visibility

			int toVis;
			// Case -1 sets 0x2000000 and falls through to VISIBLE; unknown values also give
			// VISIBLE.
			switch(vis) {
				case -1: // use parent
					flags |= 0x2000000; // default use parent visibility
				case 0: // visible
				default:
					toVis = View.VISIBLE;
					break;
				case 1: // use invisible
					toVis = View.INVISIBLE;
					break;
				case 2: // use gone
					toVis = View.GONE;
			}
			this.toVis = toVis;

			// A hidden or gone target always animates to alpha 0, whatever the alpha attribute
			// says.
			if(toVis != View.VISIBLE) {
				this.toAlpha = 0;
			} else {
				if(ta.hasValue(R.styleable.aE)) {
					this.toAlpha = ta.getFloat(R.styleable.aE, 1);
					flags |= 0x100; // default use to alpha
				} else {
					this.toAlpha = 1;
				}
			}

			{
				int recalcRatio = 0;
				// A fraction value selects mode 3 and stores the fraction in the field. Otherwise
				// the integer is the mode. The low three bits of `flags` hold the mode, e.g. 9 & 7
				// gives 1.
				if(ta.peekValue(R.styleable.aO) != null) {
					if(ta.peekValue(R.styleable.aO).type == TypedValue.TYPE_FRACTION) {
						recalcRatio = 3; // recalc ratio per view
						this.recalcRatio = ta.getFraction(R.styleable.aO, 1, 1, 0);
					} else {
						recalcRatio = ta.getInteger(R.styleable.aO, 0);
					}
					flags |= 0x200; // default use recalc ratio
				}
				flags |= recalcRatio & 7;
			}

			{
				if(ta.hasValue(R.styleable.aG)) {
					flags |= 0x800; // default use animator
				}
			}

			{
				if(ta.hasValue(R.styleable.aP)) {
					toScale = ta.getFloat(R.styleable.aP, 1);
					flags |= 0x400; // default use to scale
				} else {
					this.toScale = 1;
				}
			}

			{
				if(ta.hasValue(R.styleable.aF)) {
					toElevation = ta.getDimensionPixelOffset(R.styleable.aF, 0);
					flags |= 0x8000; // default to elevation
				}
			}

			{
				if(ta.hasValue(R.styleable.aJ)) {
					// Bit 0x1000 records that the attribute is present, and 0x1000000 records that
					// its value is false.
					if(!ta.getBoolean(R.styleable.aJ, true)) {
						flags |= 0x1000000; // muted
					}
					flags |= 0x1000;
				}
			}

			{
				if(ta.hasValue(R.styleable.aN)) {
					if(ta.getBoolean(R.styleable.aN, false)) {
						flags |= 0x8000000; // final measure request layout enforced
					}
					flags |= 0x4000;
				}
			}

			{
				if(ta.hasValue(R.styleable.aK)) {
					// 0x2000 marks presence, and 0x4000000 is added only for true.
					flags |= 0x2000;
					if(ta.getBoolean(R.styleable.aK, false)) {
						flags |= 0x4000000; // unfreeze enforced
					}
				}
			}

			{
				if(ta.hasValue(R.styleable.aI)) {
					flags |= 0x40;
					if(ta.getBoolean(R.styleable.aI, false)) {
						flags |= 0x10000000; // visibility without animation enforced
					}
				}
			}

			this.flags = flags;

			ta.recycle();
		}

		@Override
		public String toString() {
			return super.toString() + " view=" + view + " flags=0x" + Integer.toHexString(flags) + " baseScene=0x" + Integer.toHexString(baseScene) +
					" recalcRatio=" + recalcRatio + " toVis=" + toVis + " fromVis=" + fromVis + " toScale=" + toScale + " fromScale=" + fromScale +
					" toAlpha=" + toAlpha + " fromAlpha=" + fromAlpha + " fromRect=" + fromRect + " toRect=" + toRect + " toElevation" + toElevation +
					" fromElevation" + fromElevation + " toLP=" + toLP + " fromLP=" + fromLP + " perViewParams=" + perViewParams;
		}
	}

}
