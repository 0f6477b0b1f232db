package app.ui;

import com.lanvobex.audioplayer.unlock.R;

/**
 * The frame animators' base type and the static attribute arrays and lookups of the behaviours.
 */
public abstract class AnimatorBase {
	// SECTION scenes (issue 5): class shape (FrameAnimator's base), ROOT_SCENE_ACTIVITY_ATTRS, LOADABLE_BEHAVIOR_ATTRS, debugLevel, findSceneFor

	// SECTION inflation (issue 4): fastButtonAttrs

	// SECTION dialog (issue 6): behaviorStyleable, SCROLLING_ATTRS, fixLocaleCompat, registerBehavior
}
