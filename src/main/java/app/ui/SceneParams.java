/*
 * Turns one SceneParams tag into the values a scene animation needs for one view. findTarget picks
 * the view from forId or from the preceding child, then the constructor reads each attribute into
 * a target field and records in flags which attributes were present, along with boolean values and
 * the recalcRatio mode. The scene ids go into the shared UNSET_IDS array through sceneIds, so each
 * parse overwrites the previous one's ids and they must be copied out before the next tag is
 * parsed. The view-only constructor leaves every target at its Java default and flags at 0.
 */
package app.ui;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animation parameters of one view for one scene, built either directly for a view (the zero
 * scene, from its current state) or from a SceneParams tag inside a parent. Attribute indices are
 * positions in AnimatorBase.SCENE_PARAMS_ATTRS.
 */
public final class SceneParams {

	/**
	 * Six scene id slots, all -1, where -1 ends the list. Every parse rewrites this shared array;
	 * the inflater consumes the ids at once and resets the extra slots to -1.
	 */
	static final int[] UNSET_IDS = new int[6];

	static {
		// Fills every slot with -1 once, at class load; later parses write over it.
		for(int i = 0; i < UNSET_IDS.length; i++) {
			UNSET_IDS[i] = -1;
		}
	}

	public final View view;

	public final Rect fromRect = new Rect();
	public final Rect toRect = new Rect();

	public int flags;
	/** -1 no inheritance, 0 inherit from the params passed in, else the tag (scene) id to inherit from */
	public int tagId;
	public float minRatio;

	/** Target visibility */
	public int startVisibility;
	public int fromVisibility;
	public float targetScale;
	public float fromScale;
	public float targetAlpha;
	public float fromAlpha;
	/** Text style of this scene, for a FastTextView */
	public TextAttributes textAttributes;

	/**
	 * Every instance starts out pointing at the one static array; the parsing constructor writes
	 * its ids into that array rather than into a private copy.
	 */
	public int[] sceneIds = UNSET_IDS;

	public float fromElevation;
	public float targetElevation;

	public ViewGroup.LayoutParams fromLayoutParams;
	public ViewGroup.LayoutParams layoutParams;

	/** The zero-scene params of the same view; the zero-scene params point at themselves. */
	public SceneParams parentScene;
	/** The view's shared active-scene/state holder, set only with an overlay */
	public PairHolder secondary;

	public SceneParams(View view) {
		this.view = view;

		parentScene = this;
	}

	public SceneParams(View view, int viewIdx, AttributeSet attrs) {
		parentScene = this;

		// The TypedArray is recycled on every exit, including the throwing paths, either here or
		// inside findTarget.
		final TypedArray ta = view.getContext().obtainStyledAttributes(attrs, AnimatorBase.SCENE_PARAMS_ATTRS, 0, 0);
		// forId is at index 4 here; when findTarget throws it has already recycled ta, so nothing
		// more is done with it.
		this.view = findTarget(view, viewIdx, ta, 4, "SceneParams", attrs);

		// The scene may be given as a resource reference or a plain integer; -1 in both forms
		// fails inflation.
		int sceneId = ta.getResourceId(5, -1); // scene
		if(sceneId == -1) {
			// getResourceId gives -1 for a literal integer, so the integer form is tried second; a
			// literal -1 still fails.
			sceneId = ta.getInteger(5, -1);
		}
		if(sceneId == -1) {
			ta.recycle();
			throw new InflateException("bad sceneId for SceneParams view=" + this.view);
		}

		int flags = 0;

		// The shared static array is reused for the scene ids
		final int[] sceneIds = this.sceneIds;
		sceneIds[0] = sceneId;
		// Each further id is read only if the previous one was present; 0x80 marks more than one
		// scene.
		if((sceneIds[1] = ta.getResourceId(6, -1)) != -1) { // scene1
			flags |= 0x80; // multiple scenes
			// The && chain stops at the first absent id. That slot is written as -1, ending the
			// list, and the slots after it are not written here; with scene1 and scene2 present
			// but scene3 absent, slots 0 to 2 hold ids and slot 3 holds -1.
			if((sceneIds[2] = ta.getResourceId(7, -1)) != -1 && (sceneIds[3] = ta.getResourceId(8, -1)) != -1 &&
					(sceneIds[4] = ta.getResourceId(9, -1)) != -1) {
				sceneIds[5] = ta.getResourceId(10, -1);
			}
		}

		if(ta.hasValue(11)) { // baseScene
			// Present but not a resource reference means the zero scene (0); absent means -1.
			tagId = ta.getResourceId(11, -1);
			if(tagId == -1) {
				tagId = 0;
			}
		} else {
			tagId = -1;
		}

		final int vis = ta.getInteger(0, -1); // android:visibility, absent: the view's own

		final int toVis;
		// -1 sets the own-visibility flag and falls through to VISIBLE; unknown values are also
		// VISIBLE.
		switch(vis) {
			case -1:
				flags |= 0x2000000; // use the view's own visibility
			case 0:
			default:
				toVis = View.VISIBLE;
				break;
			case 1:
				toVis = View.INVISIBLE;
				break;
			case 2:
				toVis = View.GONE;
		}
		this.startVisibility = toVis;

		// A non-visible target always animates alpha to 0, ignoring the alpha attribute.
		if(toVis != View.VISIBLE) {
			this.targetAlpha = 0;
		} else if(ta.hasValue(2)) { // android:alpha
			// Only an alpha given on a visible target sets 0x100; the default of 1 is never used,
			// since hasValue was checked.
			this.targetAlpha = ta.getFloat(2, 1);
			flags |= 0x100;
		} else {
			this.targetAlpha = 1;
		}

		// A fraction selects mode 3 and stores the ratio; any other value is read as an integer
		// mode. The low three bits of flags hold the mode.
		final TypedValue ratio = ta.peekValue(12); // recalcRatio
		if(ratio != null) {
			int mode;
			if(ratio.type == TypedValue.TYPE_FRACTION) {
				mode = 3;
				// Base 1 for both forms, so "50%" gives 0.5.
				this.minRatio = ta.getFraction(12, 1, 1, 0);
			} else {
				mode = ta.getInteger(12, 0);
			}
			// & binds tighter than |, so only the mode's low three bits are kept: an integer mode
			// of 11 stores 3, the same as a fraction, and both set 0x200.
			flags |= 0x200 | mode & 7;
		}

		if(ta.hasValue(1)) { // android:layout_width: the tag carries layout params
			// Only presence is recorded; no layout values are read into layoutParams here.
			flags |= 0x800;
		}

		if(ta.hasValue(13)) { // sceneScale
			targetScale = ta.getFloat(13, 1);
			flags |= 0x400;
		} else {
			targetScale = 1;
		}

		if(ta.hasValue(3)) { // android:elevation
			// getDimensionPixelOffset truncates to whole pixels, so 3.7 px becomes 3.
			targetElevation = ta.getDimensionPixelOffset(3, 0);
			flags |= 0x8000;
		}

		// Each boolean below sets its presence bit, and its value bit only when true.
		if(ta.hasValue(14)) { // muted
			if(ta.getBoolean(14, false)) {
				flags |= 0x1000000;
			}
			flags |= 0x1000;
		}
		if(ta.hasValue(15)) { // noFade
			if(ta.getBoolean(15, false)) {
				flags |= 0x8000000;
			}
			flags |= 0x4000;
		}
		if(ta.hasValue(16)) { // sceneTextStyle
			if(ta.getBoolean(16, false)) {
				flags |= 0x4000000;
			}
			flags |= 0x2000;
		}
		if(ta.hasValue(17)) { // keepGone
			if(ta.getBoolean(17, false)) {
				flags |= 0x10000000;
			}
			flags |= 0x40;
		}

		this.flags = flags;

		ta.recycle();
	}

	@Override
	public String toString() {
		return super.toString() + " view=" + view + " flags=0x" + Integer.toHexString(flags) + " tagId=0x" + Integer.toHexString(tagId) +
				" minRatio=" + minRatio + " startVisibility=" + startVisibility + " fromVisibility=" + fromVisibility + " targetScale=" + targetScale +
				" fromScale=" + fromScale + " targetAlpha=" + targetAlpha + " fromAlpha=" + fromAlpha + " fromRect=" + fromRect + " toRect=" + toRect +
				" targetElevation=" + targetElevation + " fromElevation=" + fromElevation + " layoutParams=" + layoutParams +
				" fromLayoutParams=" + fromLayoutParams + " textAttributes=" + textAttributes;
	}

	/**
	 * The view a params tag attaches to. view is the parent holding the tag: a resource id in
	 * attribute forIdIndex finds a child by id, integer 0 targets the parent, -1 the root view,
	 * anything else fails inflation; without forId it is the child before the tag (viewIdx).
	 */
	public static View findTarget(View view, int viewIdx, TypedArray a, int forIdIndex, String tag, AttributeSet attrs) {
		// The cast requires the tag's holder to be a ViewGroup; any other View fails with
		// ClassCastException.
		final ViewGroup parent = (ViewGroup)view;
		final int forId;
		final View targetView;
		if(a.hasValue(forIdIndex)) { // forId
			forId = a.getResourceId(forIdIndex, -1);
			if(forId != -1) {
				targetView = RootViewSceneHelper.findAttachView(parent, forId, -1);
			} else {
				// Integer.MIN_VALUE as the default matches neither 0 nor -1, so an unreadable
				// value fails inflation.
				final int action = a.getInteger(forIdIndex, Integer.MIN_VALUE);
				if(action == 0) { // parent
					targetView = parent;
				} else if(action == -1) { // root
					targetView = view.getRootView();
				} else {
					a.recycle();
					throw new InflateException("bad forId value=" + action + " parent=" + view);
				}
			}
		} else {
			forId = -1;
			targetView = RootViewSceneHelper.findAttachView(parent, -1, viewIdx);
		}
		// A null target can come from either lookup; the message names the forId entry only when a
		// resource id was given, since getResourceEntryName needs a real id.
		if(targetView == null) {
			a.recycle();
			throw new InflateException("failed to attach " + tag + " - no children view above this tag in parent=" + parent + " or bad forId=" +
					(forId != -1 ? view.getResources().getResourceEntryName(forId) : "-1") + " " + (attrs != null ? attrs.getPositionDescription() : ""));
		}
		return targetView;
	}
}
