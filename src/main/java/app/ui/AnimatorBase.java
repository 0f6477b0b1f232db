/*
 * Holds the frame animators' abstract base and a set of static helpers that the behaviours share.
 * The int arrays list the attributes that each behaviour passes to obtainStyledAttributes, and the
 * documented positions are the indices it reads back. findSceneFor finds the Scene that governs a
 * view by walking up the view tree and reading the tag stored under R.id._tag_scene.
 * fixLocaleCompat fills in a missing locale on a context's configuration before code that needs
 * one runs. None of these helpers keep state between calls, except the public debugLevel and the
 * instance interpolator.
 */
package app.ui;

import com.lanvobex.audioplayer.unlock.R;

/**
 * The frame animators' base type and the static attribute arrays and lookups of the behaviours.
 */
public abstract class AnimatorBase {
	/** Maps the linear time progress of a frame animator; null keeps it linear. */
	public android.animation.TimeInterpolator interpolator;

	/** Starts (or restarts) the animation from startValue to endValue; see FrameAnimator. */
	public abstract AnimatorBase start(long duration, double startValue, double endValue, boolean isRelative);

	/** Debug output level; 0 is none. */
	public static int debugLevel;

	/** RootSceneActivityBehavior: 0 - wallpaperMode. */
	public static final int[] ROOT_SCENE_ACTIVITY_ATTRS = {
			R.attr.wallpaperMode
	};

	/**
	 * LoadableBehavior: 0 - android:id, 1 - loadForScene (the layout), 2 - insertIndex,
	 * 3..9 - loadForScene0..6, 10 - paused.
	 */
	public static final int[] LOADABLE_BEHAVIOR_ATTRS = {
			android.R.attr.id,
			R.attr.loadForScene,
			R.attr.insertIndex,
			R.attr.loadForScene0,
			R.attr.loadForScene1,
			R.attr.loadForScene2,
			R.attr.loadForScene3,
			R.attr.loadForScene4,
			R.attr.loadForScene5,
			R.attr.loadForScene6,
			R.attr.paused
	};

	/**
	 * SceneParams: 0 - android:visibility, 1 - android:layout_width (layout params given),
	 * 2 - android:alpha, 3 - android:elevation, 4 - forId, 5 - scene, 6..10 - scene1..5,
	 * 11 - baseScene, 12 - recalcRatio, 13 - sceneScale, 14 - muted, 15 - noFade,
	 * 16 - sceneTextStyle, 17 - keepGone.
	 */
	public static final int[] SCENE_PARAMS_ATTRS = {
			android.R.attr.visibility,
			android.R.attr.layout_width,
			android.R.attr.alpha,
			android.R.attr.elevation,
			R.attr.forId,
			R.attr.scene,
			R.attr.scene1,
			R.attr.scene2,
			R.attr.scene3,
			R.attr.scene4,
			R.attr.scene5,
			R.attr.baseScene,
			R.attr.recalcRatio,
			R.attr.sceneScale,
			R.attr.muted,
			R.attr.noFade,
			R.attr.sceneTextStyle,
			R.attr.keepGone
	};

	/**
	 * StateAnimParams: 0 - android:alpha, 1 - android:translationX, 2 - android:translationY,
	 * 3 - android:scaleX, 4 - android:scaleY, 5 - android:rotation, 6 - android:rotationX,
	 * 7 - android:rotationY, 8 - forId, 9..12 - state0..3, 13 - stateDirection.
	 */
	public static final int[] STATE_ANIM_ATTRS = {
			android.R.attr.alpha,
			android.R.attr.translationX,
			android.R.attr.translationY,
			android.R.attr.scaleX,
			android.R.attr.scaleY,
			android.R.attr.rotation,
			android.R.attr.rotationX,
			android.R.attr.rotationY,
			R.attr.forId,
			R.attr.state0,
			R.attr.state1,
			R.attr.state2,
			R.attr.state3,
			R.attr.stateDirection
	};

	/**
	 * The Scene that governs v: the scene a RootViewSceneHelper tagged (R.id._tag_scene) on v or
	 * the nearest of its parents, else null.
	 */
	public static Scene findSceneFor(android.view.View v) {
		// Starts at v itself, so a scene tagged on v wins over any tagged on its parents. The walk
		// stops at the first parent that is not a View, such as the root's non-View parent or
		// null.
		for(Object p = v; p instanceof android.view.View; p = ((android.view.View)p).getParent()) {
			// For example, if neither v nor its parent is tagged but the grandparent is, the third
			// pass returns the grandparent's scene.
			final Object scene = ((android.view.View)p).getTag(R.id._tag_scene);
			if(scene != null) {
				// The cast throws ClassCastException if something other than a Scene was stored
				// under this key.
				return (Scene)scene;
			}
		}
		// Reached when no view up to the root carries the tag, including for a detached view with
		// no parent.
		return null;
	}

	/** FastButton: 0 - keepPressed, 1 - skipParents. */
	public static final int[] fastButtonAttrs = {
			R.attr.keepPressed,
			R.attr.skipParents
	};

	/**
	 * DialogBehavior (BehaviorAttributes): 0 - animExitTime, 1 - animTime, 2 - dialogBackground,
	 * 3 - manualAnimTime, 4 - allowScrollDragging, 5 - dragDirection, 6 - thresholdRatioForCommit,
	 * 7 - commitDistance, 8 - pinned, 9 - dialogIcon.
	 */
	public static final int[] behaviorStyleable = {
			R.attr.animExitTime,
			R.attr.animTime,
			R.attr.dialogBackground,
			R.attr.manualAnimTime,
			R.attr.allowScrollDragging,
			R.attr.dragDirection,
			R.attr.thresholdRatioForCommit,
			R.attr.commitDistance,
			R.attr.pinned,
			R.attr.dialogIcon
	};

	/** ScrollingBehavior: 0 - edgeColor, 1 - disallowParentIntercept, 2 - dragThreshold, 3 - drawOverscroll. */
	public static final int[] SCROLLING_ATTRS = {
			R.attr.edgeColor,
			R.attr.disallowParentIntercept,
			R.attr.dragThreshold,
			R.attr.drawOverscroll
	};

	/** Gives the context's configuration the default locale when it has none. */
	@SuppressWarnings( "deprecation" )
	public static void fixLocaleCompat(android.content.Context context) {
		// The locale is assigned on the object that getConfiguration returned. Nothing else, such
		// as a resource update, is called here.
		final android.content.res.Configuration config = context.getResources().getConfiguration();
		if( config.locale == null ) {
			// A configuration that already has a locale is left unchanged.
			config.locale = java.util.Locale.getDefault();
		}
	}
}
