package app.ui;

import com.lanvobex.audioplayer.unlock.R;

/**
 * The app's styleables: attribute arrays in ascending id order (the order obtainStyledAttributes
 * needs; indices the code reads are positions in them), and the behaviour/scene lookups that go with
 * them.
 */
public final class LayoutStyleables {
	// SECTION theme (issue 3): SKIN_THEME_ATTRS, checkNotNull

	// SECTION inflation (issue 4): Tag, Include, LAYOUT_PARAMS, FAST_TEXT_VIEW, TEXT_APPEARANCE, FAST_TEXT_VIEW_STYLE, getColorStateList

	// SECTION scenes (issue 5): getScene

	// SECTION dialog (issue 6): dialogBehaviorAttrs, adjustToSoftKeyboardAttrs, getBehavior, attachBehavior, findScene
}
