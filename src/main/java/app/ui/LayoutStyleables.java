/*
 * Gathers the styleable arrays and the helpers that read them. Each array goes to
 * obtainStyledAttributes, and the index the code reads is the element's position, so inserting an
 * entry shifts every later index. The comments marking 10, 20 and 30 make those positions easy to
 * count. getColorStateList picks the resource or the literal path for a color attribute.
 * attachBehavior and getBehavior store and fetch a behaviour object in a view's keyed tags, one
 * slot per key, so a second attach under the same key replaces the first.
 */
package app.ui;

import com.lanvobex.audioplayer.unlock.R;

/**
 * The app's styleables: attribute arrays in ascending id order (the order obtainStyledAttributes
 * needs; indices the code reads are positions in them), and the behaviour/scene lookups that go with
 * them.
 */
public final class LayoutStyleables {
	/** The skin theme's styles: 0 - base styles, 1 - dark navbar, 2 - light navbar, 3 - dialog-forced style. */
	public static final int[] SKIN_THEME_ATTRS = {
			R.attr.baseSkinStyles,
			R.attr.darkNavbarStyle,
			R.attr.lightNavbarStyle,
			R.attr.dialogForcedStyle
	};

	/** The <tag> element: 0 - value, 1 - key. */
	public static final int[] Tag = {
			android.R.attr.value,
			android.R.attr.id
	};

	/** The <include> element: 0 - id, 1 - visibility, 2 - layout_width. */
	public static final int[] Include = {
			android.R.attr.id,
			android.R.attr.visibility,
			android.R.attr.layout_width
	};

	/** ConstraintLayoutParams. */
	public static final int[] LAYOUT_PARAMS = {
			android.R.attr.layout_gravity,
			android.R.attr.layout_width,
			android.R.attr.layout_height,
			android.R.attr.layout_margin,
			android.R.attr.layout_marginLeft,
			android.R.attr.layout_marginTop,
			android.R.attr.layout_marginRight,
			android.R.attr.layout_marginBottom,
			android.R.attr.layout_marginStart,
			android.R.attr.layout_marginEnd,
			R.attr.layout_attachBottom, // 10
			R.attr.layout_alignBottom,
			R.attr.layout_attachLeft,
			R.attr.layout_alignLeft,
			R.attr.layout_attachRight,
			R.attr.layout_alignRight,
			R.attr.layout_skipCollapsed,
			R.attr.layout_attachTop,
			R.attr.layout_alignTop,
			R.attr.layout_ratio,
			R.attr.layout_frame, // 20
			R.attr.layout_flex,
			R.attr.layout_flexReverse,
			R.attr.layout_flexWeight,
			R.attr.layout_dependsOn,
			R.attr.layout_collapseEmpty,
			R.attr.layout_gravityNoMargins,
			R.attr.layout_gravityIn,
			R.attr.layout_gravityInAxes,
			R.attr.layout_heightPercent,
			R.attr.layout_sizeFrom, // 30
			R.attr.layout_maxHeight,
			R.attr.layout_maxWidth,
			R.attr.layout_minHeight,
			R.attr.layout_minWidth,
			R.attr.layout_insets,
			R.attr.layout_percentWithMargins,
			R.attr.layout_wrapUnbounded,
			R.attr.layout_widthPercent,
			R.attr.layout_wrapNoMargins
	};

	/** FastTextView. */
	public static final int[] FAST_TEXT_VIEW = {
			android.R.attr.enabled,
			android.R.attr.disabledAlpha,
			android.R.attr.textAppearance,
			android.R.attr.textSize,
			android.R.attr.typeface,
			android.R.attr.textStyle,
			android.R.attr.textColor,
			android.R.attr.ellipsize,
			android.R.attr.gravity,
			android.R.attr.minWidth,
			android.R.attr.minHeight, // 10
			android.R.attr.text,
			android.R.attr.maxLines,
			android.R.attr.singleLine,
			android.R.attr.capitalize,
			android.R.attr.drawablePadding,
			android.R.attr.drawable,
			android.R.attr.lineSpacingExtra,
			android.R.attr.lineSpacingMultiplier,
			android.R.attr.textAllCaps,
			android.R.attr.fontFamily, // 20
			R.attr.collapseWhenEmpty,
			R.attr.iconHeight,
			R.attr.compactMode,
			R.attr.iconPaddingEnd,
			R.attr.iconPaddingStart,
			R.attr.iconMode,
			R.attr.iconTint,
			R.attr.iconWidth,
			R.attr.lineBackground,
			R.attr.singleLineMode, // 30
			R.attr.fastTextViewUnused,
			R.attr.scaledTextAppearance
	};

	/** A text appearance style, read by FastTextView. */
	public static final int[] TEXT_APPEARANCE = {
			android.R.attr.textSize,
			android.R.attr.typeface,
			android.R.attr.textStyle,
			android.R.attr.textColor,
			android.R.attr.textAllCaps,
			android.R.attr.fontFamily,
			R.attr.scaledTextAppearance
	};

	/** FastTextView's text attributes of a scene (SceneParams tag). */
	public static final int[] FAST_TEXT_VIEW_STYLE = {
			android.R.attr.textColor,
			android.R.attr.ellipsize,
			android.R.attr.background,
			android.R.attr.maxLines,
			android.R.attr.drawable,
			R.attr.iconTint,
			R.attr.lineBackground
	};

	/**
	 * a.getColorStateList(index) for API < 23: a referenced color or color state list is loaded
	 * through the context's resources, a literal color comes from the array.
	 */
	@SuppressWarnings( "deprecation" )
	public static android.content.res.ColorStateList getColorStateList(android.content.Context context, android.content.res.TypedArray a, int index) {
		// getResourceId returns 0 when the attribute holds a literal color or is absent.
		final int id = a.getResourceId(index, 0);
		// A referenced resource goes through the one-argument, theme-less Resources overload,
		// hence the deprecation suppression. An absent attribute makes a.getColorStateList return
		// null.
		return id != 0 ? context.getResources().getColorStateList(id) : a.getColorStateList(index);
	}


	/** DialogBehavior, read from the theme: 0 - useAltScene. */
	public static final int[] dialogBehaviorAttrs = {
			R.attr.useAltScene
	};

	/** AdjustToSoftKeyboardBehavior: 0 - adjustToSoftKeyboard. */
	public static final int[] adjustToSoftKeyboardAttrs = {
			R.attr.adjustToSoftKeyboard
	};

	/** The behaviour registered on view under key by attachBehavior, or null. */
	public static Object getBehavior(android.view.View view, int key) {
		// Returns whatever is tagged under key, or null. The caller casts the result to the
		// behaviour type it expects.
		return view.getTag(key);
	}

	/**
	 * Registers behavior as view's tag under key, unless key is View.NO_ID.
	 * @return behavior when registered, else null
	 */
	public static Object attachBehavior(Object behavior, android.view.View view, int key) {
		// NO_ID means no key was given, so nothing is stored and the caller gets null.
		if( key == android.view.View.NO_ID ) {
			return null;
		}
		// View.setTag(int, Object) needs a key that is an application resource id; the platform
		// throws IllegalArgumentException for other keys.
		view.setTag(key, behavior);
		return behavior;
	}
}
