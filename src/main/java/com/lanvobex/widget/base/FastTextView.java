/*
 * Lays out and draws plain text itself: the characters sit in a reusable char buffer, are split
 * into lines here, and each line is drawn with Canvas.drawText, with an optional icon over, left
 * of, above or right of the text. The constructor reads attributes into the paint, font metrics,
 * colors and icon. setText and setTextBuffer store text and request layout. onMeasure runs
 * layoutLines on the free width and then alignContent, and onDraw translates the canvas to draw
 * backgrounds, icon, per-line drawables and text. applyStyle puts a target style in pendingStyle
 * for onDraw to crossfade toward, and restoreStyle then commits or reverts it.
 */
package com.lanvobex.widget.base;

import app.ui.AllCapsFontMetrics;
import app.ui.DrawableConstants;
import app.ui.EmptyDrawable;
import app.ui.Hotspotable;
import app.ui.RatioAwareView;
import app.ui.LayoutStyleables;
import app.ui.SceneAwareView;
import app.ui.SceneParams;
import app.ui.SceneTextView;
import app.ui.ScratchBuffers;
import app.ui.Skinnable;
import app.ui.SwipeStateListener;
import app.ui.TextAlphaAnimation;
import app.ui.TextAttributes;
import app.ui.TextLine;
import app.ui.TypefaceLoader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lanvobex.utils.Utils;

import java.util.Locale;

public class FastTextView extends NonOverlappingView implements SwipeStateListener, Hotspotable, Skinnable, SceneAwareView, SceneTextView, RatioAwareView {
	/**
	 * Tint for the icon drawable; applyStyle compares a scene's drawableTint with it by reference
	 * to decide whether the icon needs a retinted crossfade copy.
	 */
	public ColorStateList backgroundTintList;

	/**
	 * Sentinel that is compared by identity: in a scene style it means "keep the current
	 * drawable", and as textBackground it means the background is not crossfaded.
	 */
	public static final EmptyDrawable emptyDrawable = DrawableConstants.emptyDrawable;
	/**
	 * While true, requestLayout is swallowed; restoreStyle raises it around replacing the
	 * background and padding.
	 */
	public boolean settingBackground;

	/**
	 * Used by alignContent to place the text lines and by updateIconBounds to place an overlay
	 * icon.
	 */
	public int gravity;
	
	public final Paint textPaint = new Paint();
	/**
	 * Filled by getFontMetrics after the typeface is set; its top and bottom give lineHeight and
	 * each line's baseline, and its textAllCaps flag carries the all-caps setting through
	 * attribute parsing.
	 */
	public final AllCapsFontMetrics textMetrics = new AllCapsFontMetrics();

	// Icon mode: -1 = overlay, 0 = left, 1 = top, 2 = right
	public int iconMode = -1;
	/**
	 * iconPaddingStart offsets the icon from the view edge, iconMarginStart is the gap between
	 * icon and text, and iconPaddingEnd is added to the measured width only when the text has zero
	 * width.
	 */
	public int iconMarginStart, iconPaddingStart, iconPaddingEnd;
	/**
	 * iconWidth and iconHeight are the effective size set by updateIconSize; an attribute value of
	 * -1 means the drawable's intrinsic size is used.
	 */
	public int iconWidth, iconHeight, iconWidthAttr = -1, iconHeightAttr = -1;
	/**
	 * Horizontal space taken by a side icon, set in onMeasure; alignContent subtracts it from the
	 * line width and onDraw moves the text right by it in left-icon mode.
	 */
	public int drawableStartInset;
	/**
	 * Height of a top icon plus its margin and padding; alignContent subtracts it before centering
	 * vertically.
	 */
	public int drawableTopInset;
	/**
	 * Y of the text block inside the view, computed by alignContent and used by onDraw.
	 */
	public int textTop;

	/**
	 * When set, setText upper-cases incoming text with upperCaseLocale.
	 */
	public boolean allCaps;
	public Locale upperCaseLocale;

	public ColorStateList textColorStateList;
	/**
	 * Alpha multiplier that setEnabled(false) moves enabledAlpha toward.
	 */
	public float disabledAlphaFactor = 0.7f;
	/**
	 * Multiplied with alphaValue whenever setAlpha pushes alpha to the view; it is 1 when enabled.
	 */
	public float enabledAlpha = 1.f;

	/**
	 * Last color resolved from textColorStateList, cached so updateTextColor can tell whether the
	 * paint must change.
	 */
	public int currentTextColor;
	/**
	 * Mirror of the view background, recorded by setBackground; its alpha is faded out during a
	 * style crossfade.
	 */
	public Drawable backgroundDrawable;

	/**
	 * In layoutLines only the value 3 turns on an ellipsis on the last allowed line.
	 */
	public int ellipsizeMode;

	/**
	 * Drawn behind every line that has text or an ellipsis, sized to that line plus padding.
	 */
	public Drawable overlayDrawable;
	/**
	 * When set, layoutLines produces no text and zero height, and the default iconMode becomes -1.
	 */
	public boolean compactMode;

	public int minWidth, minHeight;
	/**
	 * When set, empty text gives zero content height, and onMeasure may then report height 0.
	 */
	public boolean collapseWhenEmpty;
	/**
	 * Holds the text; sizeCopied is the number of characters in use, and data may be longer.
	 */
	public CharArrayBuffer textBuffer;

	/**
	 * Per-character advance widths, reused across layouts and only ever grown.
	 */
	public float[] charWidths;

	/**
	 * Pool of line objects reused across layouts; only the first lineCount entries are current.
	 */
	public TextLine[] textLines;
	public int lineCount;
	/**
	 * Size of the laid-out text block, excluding padding and icon.
	 */
	public int contentWidth, contentHeight;
	/**
	 * lineHeight is the rounded font height; lineSpacing is extra space added between consecutive
	 * lines.
	 */
	public int lineHeight, lineSpacing;
	/**
	 * ellipsisWidth is the width of the ellipsis character; newlineWidth is the width of a space,
	 * used for a newline in single-line modes.
	 */
	public float ellipsisWidth, newlineWidth;

	/**
	 * Set by layoutLines and cleared by setTextBuffer; onDraw draws no text while it is false, and
	 * onMeasure's cached result needs it.
	 */
	public boolean layoutValid;
	/**
	 * Unlike maxLines == 1, this stops width-based breaking entirely so one line can grow past the
	 * width, and newlines become spaces.
	 */
	public boolean singleLineMode;
	public int maxLines;
	/**
	 * Shared scratch for measuring the ellipsis and a space in one call.
	 */
	public static final float[] tempWidths = new float[2];
	/**
	 * True when there is neither text nor an icon.
	 */
	public boolean emptyText;

	/**
	 * The alpha as callers see it through getAlpha, clamped to 0..1 and not multiplied by
	 * enabledAlpha.
	 */
	public float alphaValue;
	public TextAlphaAnimation alphaAnimator;
	/**
	 * Lets the first setAlpha during construction only record its value.
	 */
	public boolean alphaInitialized;
	/**
	 * Raised while this view changes its own drawables' bounds, alpha or state, so
	 * invalidateDrawable does not start another invalidate.
	 */
	public boolean suppressInvalidate;
	
	public Drawable iconDrawable;
	/**
	 * Hash of the icon's constant state, or 0 without one; applyStyle compares it with a scene's
	 * drawableStateHash.
	 */
	public int iconStateHash;

	/**
	 * Set by applyStyle when the new style differs visibly, so a crossfade is worth running.
	 */
	public boolean styleChanged;
	/**
	 * During a crossfade textBackground is the incoming background (or emptyDrawable when
	 * unchanged) and secondaryDrawable is the incoming icon.
	 */
	public Drawable textBackground, secondaryDrawable;
	/**
	 * Non-null from applyStyle until restoreStyle; onDraw crossfades toward it while set.
	 */
	public TextAttributes pendingStyle;
	/**
	 * Tells onDraw to size textBackground to the whole view on the next crossfade frame.
	 */
	public boolean needsDrawableBounds;
	/**
	 * Crossfade position, reset to 0 by applyStyle; onDraw maps it to 0..255.
	 */
	public float crossfadeProgress;
	public int textLayoutWidth;
	/**
	 * savedMaxLines and savedEllipsizeMode hold the values from before applyStyle, so a reverting
	 * restoreStyle can put them back.
	 */
	public int savedMaxLines;
	public int savedEllipsizeMode;
	/**
	 * Set by onMeasure and cleared by onDraw; onLayout invalidates if it is still set.
	 */
	public boolean needsRedraw;
	/**
	 * Identifies the current line background; when a pending style carries the same state, onDraw
	 * skips the line-background crossfade.
	 */
	public Drawable.ConstantState overlayConstantState;
	/**
	 * Start and end colors of the text-color blend in onDraw.
	 */
	public int savedTextColor, textColorTarget;
	/**
	 * Last measured size, reused when both specs are EXACTLY and match it.
	 */
	public int cachedMeasuredWidth, cachedMeasuredHeight;


	/**
	 * Delegates with both style arguments set to zero.
	 */
	public FastTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	/**
	 * The style arguments are not passed on: the superclass and obtainStyledAttributes get 0, so
	 * values come only from attrs and the theme.
	 */
	public FastTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, 0, 0);

		textPaint.setTextAlign(Paint.Align.LEFT);

		Resources.Theme theme = context.getTheme();

		// Attribute indices refer to positions in LayoutStyleables.FAST_TEXT_VIEW, not to resource
		// ids.
		final TypedArray a = theme.obtainStyledAttributes(attrs, LayoutStyleables.FAST_TEXT_VIEW, 0, 0);

		ColorStateList textColor;

		// May be filled later from the text appearance if the view itself gives no value.
		int appearance = a.getResourceId(32, 0);
		// API 23 and up read the color list straight from the TypedArray; older versions go
		// through LayoutStyleables.
		if(Build.VERSION.SDK_INT >= 23) {
			textColor = a.getColorStateList(6);
		} else {
			textColor = LayoutStyleables.getColorStateList(context, a, 6);
		}

		// Defaults: 20 px, no family (-1), style 0; the appearance and then the view's own
		// attributes override them.
		final int nonExistentValue = -1;
		int textSize = 20, textFamily = nonExistentValue, textStyle = 0;

		TypedValue textTypeface = null;
		Typeface familyTypeface = null;

		// A text appearance supplies defaults only; direct attributes read after this block win.
		int appearanceId = a.getResourceId(2, nonExistentValue);
		if(appearanceId != nonExistentValue) {
			// Walks only the indices actually present in the appearance, so absent ones keep their
			// defaults.
			TypedArray appearanceAttrs = theme.obtainStyledAttributes(appearanceId, LayoutStyleables.TEXT_APPEARANCE);
			int indexCount = appearanceAttrs.getIndexCount();
			for(int i = 0; i < indexCount; i++) {
				int attr = appearanceAttrs.getIndex(i);

				switch(attr) {
				case 0: // text size
					textSize = appearanceAttrs.getDimensionPixelSize(attr, textSize);
					break;
				case 1: // typeface
					textFamily = appearanceAttrs.getInt(attr, nonExistentValue);
					break;
				case 2: // text style
					textStyle = appearanceAttrs.getInt(attr, nonExistentValue);
					break;
				case 3: // text color
					// A color set on the view itself takes priority over the appearance's color.
					if(textColor == null) {
						if(Build.VERSION.SDK_INT >= 23) {
							textColor = appearanceAttrs.getColorStateList(attr);
						} else {
							textColor = LayoutStyleables.getColorStateList(context, appearanceAttrs, attr);
						}
					}
					break;
				case 5: // font family
					// The shared scratch value holds the font family until it is read below in
					// this constructor.
					textTypeface = ScratchBuffers.tempTypedValue;
					appearanceAttrs.getValue(attr, textTypeface);
					break;
				case 4: // all caps
					this.textMetrics.textAllCaps = appearanceAttrs.getBoolean(attr, false);
					break;
				case 6:
					if(appearance == 0) {
						appearance = appearanceAttrs.getResourceId(attr, 0);
					}
					break;
				}
			}
			appearanceAttrs.recycle();
		}

		// Direct view attributes override the appearance values, using them as defaults.
		textSize = a.getDimensionPixelSize(3, textSize);
		textStyle = a.getInteger(5, textStyle);
		textFamily = a.getInteger(4, textFamily);

		if(a.hasValue(20)) {
			textTypeface = ScratchBuffers.tempTypedValue;
			a.getValue(20, textTypeface);
		}

		this.textMetrics.textAllCaps = a.getBoolean(19, this.textMetrics.textAllCaps);
		// With a non-zero appearance the app prefs are fetched; any failure is logged and the size
		// is left unchanged.
		if(appearance != 0) {
			try {
				BasePowerWidgetApplication.fromContext(context).getPrefs();
				// The prefs hold no text scale, so the size stays as is.
				textSize = (int)(textSize * 1.0f);
			} catch(Throwable e) {
				Log.e("TextWidgetUtils", "", e);
			}
		}

		// The paint must have its final size before the typeface and metrics are read.
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);

		boolean typefaceApplied = false;

		Typeface tempTypeface;
		CharSequence familyName;
		// A font family string starting with "res/" loads from its resource id; any other name
		// goes to Typeface.create, and a null result falls through to the generic families.
		if(textTypeface != null && (familyName = textTypeface.string) != null) {
			String textFamilyName = familyName.toString();
			if(textFamilyName.startsWith("res/")) {
				tempTypeface = TypefaceLoader.loadResourceTypeface(context, context.getResources(), textFamilyName, textTypeface.resourceId, textStyle, false);
			} else {
				tempTypeface = Typeface.create(textFamilyName, textStyle);
			}
			if(tempTypeface != null) {
				TypefaceLoader.applyTypeface(textPaint, tempTypeface, textStyle);
				// Metrics are refreshed after the typeface changes so line height and baseline
				// match the font actually drawn.
				textPaint.getFontMetrics(this.textMetrics);
				typefaceApplied = true;
			}
		}
		// Family values 1, 2 and 3 pick sans-serif, serif and monospace; any other value leaves
		// familyTypeface null for applyTypeface.
		if(!typefaceApplied) {
			switch(textFamily) {
			case 1:
				familyTypeface = Typeface.SANS_SERIF;
				break;
			case 2:
				familyTypeface = Typeface.SERIF;
				break;
			case 3:
				familyTypeface = Typeface.MONOSPACE;
				break;
			}
			TypefaceLoader.applyTypeface(textPaint, familyTypeface, textStyle);
			textPaint.getFontMetrics(this.textMetrics);
		}

		// Opaque black when neither the view nor the appearance gives a color.
		if(textColor == null) {
			textColor = ColorStateList.valueOf(0xff000000);
		}

		// Defaults to top-left when no gravity is given.
		gravity = a.getInteger(8, Gravity.TOP | Gravity.LEFT);

		String text = a.getString(11);
		// The line background becomes overlayDrawable; its constant state is kept so a crossfade
		// can tell whether a scene changes it.
		Drawable lineBackground = a.getDrawable(29);
		overlayDrawable = lineBackground;
		if(lineBackground != null) {
			this.overlayConstantState = lineBackground.getConstantState();
		}

		// The single-line flag forces one line; otherwise the line count is unlimited unless set.
		if(a.getBoolean(13, false)) {
			maxLines = 1;
		} else {
			maxLines = a.getInt(12, Integer.MAX_VALUE);
		}
		singleLineMode = a.getBoolean(30, false);
		iconMarginStart = a.getDimensionPixelSize(15, 0);
		iconPaddingStart = a.getDimensionPixelSize(25, 0);
		iconPaddingEnd = a.getDimensionPixelSize(24, 0);
		// -1 marks an unset size, and updateIconSize then uses the intrinsic size.
		iconWidthAttr = a.getDimensionPixelSize(28, nonExistentValue);
		iconHeightAttr = a.getDimensionPixelSize(22, nonExistentValue);
		// Read before the icon so the icon can be tinted as it is installed.
		this.backgroundTintList = Build.VERSION.SDK_INT >= 23 ? a.getColorStateList(27) : LayoutStyleables.getColorStateList(context, a, 27);

		Drawable icon = a.getDrawable(16);
		// Installs the icon: detaches any previous one, records its state hash, hooks the
		// callback, copies visibility, applies tint and drawable state, and starts animation.
		if(icon != null) {
			final Drawable currentDrawable = iconDrawable;
			if(icon != currentDrawable) {

				if(currentDrawable != null) {
					currentDrawable.setCallback(null);
					unscheduleDrawable(currentDrawable);
				}

				iconDrawable = icon;
				Drawable.ConstantState state = icon.getConstantState();
				// The hash is what applyStyle compares against a scene icon's hash.
				iconStateHash = state != null ? state.hashCode() : 0;
				icon.setCallback(this);
				icon.setVisible(getVisibility() == VISIBLE, false);

				ColorStateList tintList = this.backgroundTintList;
				if(tintList != null) {
					// mutate first so tinting does not change other drawables sharing the same
					// constant state.
					icon.mutate();
					icon.setTintList(tintList);
				}

				if(icon.isStateful()) {
					icon.setState(getDrawableState());
				}

				// Animated icons start running as soon as they are installed.
				if(icon instanceof Animatable) {
					((Animatable)icon).start();
				}
				emptyText = false;
				// iconMode still holds its default -1 at this point, so only the size is computed;
				// bounds are set later by onLayout or updateIconBounds.
				updateIconSize();

				if(layoutValid) {
					updateIconBounds();
					requestLayout();
					invalidate();
				}
			}
		}

		// Compact mode is read inline; it makes the default icon mode -1 (overlay), otherwise the
		// default is 0 (left).
		iconMode = a.getInteger(26, (compactMode = a.getBoolean(23, false)) ? nonExistentValue : 0);
		ellipsizeMode = a.getInteger(7, 0);

		this.allCaps = this.textMetrics.textAllCaps || a.getInteger(14, 0) == 3;

		minWidth = a.getDimensionPixelSize(9, 0);
		minHeight = a.getDimensionPixelSize(10, 0);

		// Defaults to 0.7 of full alpha when disabled.
		disabledAlphaFactor = a.getFloat(1, 0.7f);
		// The multiplier and extra pixels are folded into lineSpacing below.
		float lineSpacingMul = a.getFloat(18, 1);
		int lineSpacingExtra = a.getDimensionPixelSize(17, 0);

		boolean enabled = a.getBoolean(0, true);
		// Only a disabled view needs setEnabled; it sets enabledAlpha before the alpha is first
		// applied.
		if(!enabled) {
			setEnabled(enabled);
		}

		collapseWhenEmpty = a.getBoolean(21, false);

		a.recycle();

		if(textColor == null) {
			textColor = ColorStateList.valueOf(0xff000000);
		}

		textColorStateList = textColor;
		// Resolves the color for the current drawable state and sets it on the paint.
		updateTextColor();

		if(allCaps) {
			// The locale is taken once here and used by every later setText.
			upperCaseLocale = Locale.getDefault();
		}

		final Paint.FontMetrics metrics = textMetrics;
		// Rounds the font height half up; for example top -18.5 and bottom 4.9 give h = 23.4 and
		// lineHeight 23.
		float h = metrics.bottom - metrics.top;
		lineHeight = (int)(h + 0.5f);
		// For example a multiplier of 1.2 with h = 23.4 gives (int)(4.68 + 0.5) = 5, plus the
		// extra pixels.
		lineSpacing = (int)((lineSpacingMul - 1) * h + 0.5f) + lineSpacingExtra;

		final float[] widths = tempWidths;
		// Measures the ellipsis and a space together: index 0 is the ellipsis, index 1 the space.
		textPaint.getTextWidths("\u2026 ", 0, 2, widths);
		for(int i = 0; i < 1; i++) {
			ellipsisWidth += widths[i];
		}

		// A newline in single-line modes is drawn as a space, so it takes a space's width.
		newlineWidth = widths[1];

		// Runs after allCaps and upperCaseLocale are set so the initial text is upper-cased too.
		if(text != null) {
			setText(text);
		}

		// This is true here when setEnabled(false) already went through setAlpha; the stored alpha
		// times enabledAlpha is then applied, for example 1 × 0.7.
		if(alphaInitialized) {
			super.setAlpha(alphaValue * enabledAlpha);
		} else {
			alphaInitialized = true; // super.setAlpha is applied only once enabledAlpha is initialized
			alphaValue = 1;
		}


	}

	/**
	 * Greedy line breaking for the given content width: widths are summed per character, the first
	 * space after a word is remembered as a break point, and on overflow the line ends there or
	 * mid-word if there is none. A newline forces a break unless in a single-line mode. Lines stop
	 * at maxLines, and the last one is ellipsized when ellipsizeMode is 3 and text remains.
	 * Results go into textLines, lineCount, contentWidth and contentHeight.
	 */
	public final void layoutLines(int width) {
		layoutValid = true;
		float[] charWidths;
		final CharArrayBuffer buf = textBuffer;
		// Compact mode, no text, or a width of zero or less all give one empty line; height is 0
		// when compact or collapsing, otherwise one line.
		if(compactMode || buf == null || buf.sizeCopied <= 0 || buf.data == null || buf.data.length == 0 || width <= 0) {
			// Empty string
			boolean zeroHeight = compactMode || collapseWhenEmpty;
			addEmptyLine(0, 0);
			lineCount = 1;
			contentWidth = 0;
			contentHeight = zeroHeight ? 0 : lineHeight;
			return;
		}

		charWidths = this.charWidths;

		int len = buf.sizeCopied;
		// Grows the width array to the text length, copying the old prefix; it never shrinks.
		if(charWidths == null || charWidths.length < len) {
			charWidths = new float[len];
			if(this.charWidths != null) {
				int totalLen = this.charWidths.length < charWidths.length ? this.charWidths.length : charWidths.length;
				System.arraycopy(this.charWidths, 0, charWidths, 0, totalLen);
			}
			this.charWidths = charWidths;
		}

		final char[] text = buf.data;
		// If the paint reports a different count, the buffer length is trimmed to it so later
		// loops never read past the measured widths.
		len = textPaint.getTextWidths(text, 0, len, charWidths);
		if(len >= 0 && len != buf.sizeCopied) {
			buf.sizeCopied = len;
		}

		final int maxWidth = width;

		final int maxLines = this.maxLines;
		// With exactly one line no break points are tracked, so the line is cut at the last
		// character that fits instead of at a word.
		final boolean singleLine = maxLines == 1;
		
		float lineWidth = 0;
		float maxLineWidth = 0;
		int lineLen = 0;
		float lineTop = 0;
		
		int i = 0, totalLen = len;
		int lineStart = 0;
		
		// Cleared when a line starts with a space, so that leading space cannot become a break
		// point that would leave an empty line.
		boolean allowBreak = true;

		int actualLineCount = 0;
		// breakAt is the index of the remembered break (or the last consumed character once a line
		// ends), -1 if none; breakWidth is the line width before it.
		int breakAt = -1;
		float breakWidth = 0;
		// True once a non-space is seen after the last break, so the next space becomes the new
		// break point while runs of spaces keep the first one.
		boolean inWord = false;
		scan:for(; i < totalLen; i++) {
			char c = text[i];
			float charWidth = charWidths[i];
			boolean forceNewLine = false;
			// In single-line modes a newline is measured and treated as a space; otherwise it ends
			// the line.
			if(c == '\n') {
				if(singleLine || singleLineMode) {
					c = ' ';
					charWidth = newlineWidth;
				} else {
					forceNewLine = true;
				}
			}
			// Skips leading spaces, tabs and (for maxLines 1) newlines on every line after the
			// first, moving lineStart with them.
			if(lineLen == 0 && actualLineCount > 0) {
				// Eat whitespace
				while(i < totalLen - 1) {
					if(c == ' ' || c == '\t' || (singleLine && c == '\n')) {
						i++; // eat
						lineStart = i;
						c = text[i];
						charWidth = charWidths[i];
					} else {
						break;
					}
				}
				if(i == totalLen) {
					// no more chars to draw
					addEmptyLine(actualLineCount, lineTop);
					actualLineCount++;
					lineTop += lineHeight;
					break scan;
				}
			}

			// Each character is added before the overflow test, so the test includes it.
			lineWidth += charWidth;
			lineLen++;
			
			// Rounds before comparing: with maxWidth 100, a width of 100.4 fits but 100.5 rounds
			// to 101 and overflows.
			boolean outsideWidth = !singleLineMode && (int)(lineWidth + 0.5f) > maxWidth;
			
			// The last character always ends a line, even if it fits.
			boolean last = i == totalLen - 1;
			if(outsideWidth || forceNewLine || last) {
				// The newline is left out of the line's length and width, and scanning resumes
				// after it.
				if(forceNewLine) {
					lineLen--;
					breakAt = i;
					int nextChar = i + 1;
					if(charWidth > 0) {
						lineWidth -= charWidth;
						if(lineWidth > maxWidth) {
							lineWidth = maxWidth;
						}
					}
					i = nextChar;
				} else {

					// One character that alone is wider than the line keeps its own line, clamped
					// to maxWidth; a high surrogate takes its low surrogate with it.
					if(outsideWidth && lineLen == 1) {
						// exceeded a single char (or two codepoints long)
						lineWidth = maxWidth;
						breakAt = i + 1;
						if(Character.isHighSurrogate(c) && !last) {
							i = breakAt + 1;
							lineLen++;
						} else {
							breakAt = i;
							i++;
						}
					} else {
						// Only reached for the last character that fits: the line ends with it.
						if(!outsideWidth) {
							breakAt = i;
						} else {
							// With chars 10 wide, maxWidth 35 and "ab cd", "c" overflows at 40, so
							// the line is "ab" (width 20) and scanning restarts at the space,
							// which the next line eats.
							if(Character.isSpace(c)) {
								breakWidth = lineWidth - charWidth;
								breakAt = i;
							}
							// Going back to a break point: the line ends before the space and
							// scanning restarts from the space itself.
							if(breakAt != -1 && allowBreak) {
								lineLen = breakAt - lineStart;
								lineWidth = breakWidth;
								i = breakAt;
								breakAt--;
							} else {
								// No usable break: the overflowing character is dropped from this
								// line and starts the next one.
								if(lineWidth > maxWidth) {
									lineWidth -= charWidth;
									lineLen--;
									breakAt = i - 1;
								} else {
									breakAt = i;
									i++;
								}
							}
						}
					}
				}
			
				// Spacing is added before every line except the first.
				if(actualLineCount > 0) {
					lineTop += lineSpacing;
				}

				TextLine line = obtainLine(actualLineCount, lineTop);

				line.start = lineStart;
				line.length = lineLen;
				// Lines start left-aligned; alignContent moves them for other gravities.
				line.left = 0;
				line.right = lineWidth;
				line.fullWidth = lineWidth;
				line.ellipsized = false;

				lineTop += lineHeight;
				
				if(lineWidth > maxLineWidth) {
					maxLineWidth = lineWidth;
				}

				actualLineCount++;

				// Stop if we've reached the maxlines
				if(actualLineCount >= maxLines) {
					// Ellipsize only when characters remain after the last one this line consumed.
					if(ellipsizeMode == 3 && breakAt < totalLen - 1) {
						// Ellipsize
						line.ellipsized = true;
						// Enough room left: the ellipsis goes right after the text.
						if(lineWidth <= maxWidth - ellipsisWidth) {
							line.ellipsisX = lineWidth;
						} else if(maxWidth <= ellipsisWidth) {
							line.length = 0;
							line.ellipsisX = 0;
						} else {
							// See how many chars we can accomodate + ellipsis width
							breakWidth = maxWidth - lineWidth;
							// Drops characters from the end until the freed width holds the
							// ellipsis; e.g. ten 10-wide chars, maxWidth 100, ellipsis 12:
							// dropping chars 9 and 8 frees 20, so the line keeps 8 chars and the
							// ellipsis sits at 80.
							while(breakAt >= line.start) {
								breakWidth += charWidths[breakAt];
								if(breakWidth >= ellipsisWidth) {
									break;
								}
								breakAt--;
							}
							// The character at breakAt is the last one dropped, so it is not
							// counted in the length.
							line.length = breakAt - line.start;
							line.ellipsisX = maxWidth - breakWidth;
						}

						// The ellipsized line's right edge is clamped to the width; in the example
						// above it becomes 92.
						float right = line.ellipsisX + ellipsisWidth;
						if(right > maxWidth) {
							right = maxWidth;
						}
						line.right = right;
						line.fullWidth = right;
					}

					break;
				}

				// A newline as the final character ends with an extra empty line, if maxLines
				// allows one.
				if(forceNewLine && breakAt == totalLen - 1) {
					// the EOS. And as the SOS of the next line !
					addEmptyLine(actualLineCount, lineTop);
					lineTop += lineHeight;
					
					actualLineCount++;
					if(actualLineCount >= maxLines) {
						// no room
						break;
					}
				}

				// Whatever branch ran, i now points at the first character of the next line and
				// breakAt at the character before it, so the loop's i++ resumes there.
				lineStart = i;
				lineLen = 0;
				lineWidth = 0;
				allowBreak = true;
				inWord = false;

				breakWidth = 0;
				// continue right after the last char consumed by this line
				i = breakAt;
				breakAt = -1;
			} else {
				// With exactly one line no break points are recorded.
				if(singleLine) {
					continue;
				}
				// The first space after a word becomes the break point; a space as the line's
				// first character blocks breaking until a non-space appears.
				if(Character.isSpace(c)) {
					if(lineLen == 1) {
						allowBreak = false;
					}
					if(breakAt == -1 || inWord) {
						breakWidth = lineWidth - charWidth;
						breakAt = i;
						inWord = false;
					}
				} else {
					inWord = true;
					allowBreak = true;
				}
			}

		}

		// Height is the sum of line heights plus spacing between lines: three lines of 23 with
		// spacing 5 give 79.
		if(actualLineCount > 0) {
			lineCount = actualLineCount;
			contentWidth = (int)(maxLineWidth + 0.5f);
			contentHeight = (int)(lineTop + 0.5f);
		} else {
			// Empty string
			addEmptyLine(0, 0);
			lineCount = 1;
			contentWidth = 0;
			contentHeight = lineHeight;
		}
	}

	/**
	 * Resets a pooled line to zero length at the given index; obtainLine sets its top, bottom and
	 * baseline.
	 */
	public final TextLine addEmptyLine(int index, float top) {
		TextLine line = obtainLine(index, top);
		line.start = 0;
		line.length = 0;
		line.left = 0;
		line.right = 0;
		line.ellipsized = false;
		return line;
	}

	/**
	 * Places the laid-out lines horizontally and sets textTop for the vertical gravity; it expects
	 * layoutLines to have run for the current width, and does nothing for a zero size.
	 */
	public final void alignContent(int width, int height) {
		if(width <= 0 || height <= 0) {
			return;
		}

		final int hGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		// Left gravity keeps the left = 0 set by layoutLines.
		if (hGravity != Gravity.LEFT) {
			int lineCount = this.lineCount;
			// The lines are aligned within the width left after padding and any side-icon inset.
			float availWidth = width - getPaddingRight() - getPaddingLeft() - drawableStartInset;
			final TextLine[] textLines = this.textLines;
			if(textLines != null) {
				switch(hGravity) {
				case Gravity.CENTER_HORIZONTAL:
					for(int i = 0; i < lineCount; i++) {
						TextLine line = textLines[i];
						float fullWidth = line.fullWidth;
						// Centering: with 200 available and a 120-wide line, left = 40 and right =
						// 160, and an ellipsis moves to 160 minus its width.
						float right = line.right = (line.left = (availWidth - fullWidth) / 2) + fullWidth;
						if(line.ellipsized) {
							if((line.ellipsisX = (right - ellipsisWidth)) < 0) {
								line.ellipsisX = 0;
							}
						}
					}
					break;
				case Gravity.RIGHT:
					for(int i = 0; i < lineCount; i++) {
						TextLine line = textLines[i];
						// Right-aligning puts each line's right edge at the available width.
						line.left = availWidth - line.fullWidth;
						line.right = availWidth;
						if(line.ellipsized) {
							if((line.ellipsisX = (availWidth - ellipsisWidth)) < 0) {
								line.ellipsisX = 0;
							}
						}
					}
					break;
				}
			}
		}

		// A top icon's height is taken off before vertical alignment; onDraw adds it back when
		// translating.
		height -= drawableTopInset;

		switch(gravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.CENTER_VERTICAL:
			// For example height 100, padding 10 and 10, content 40 gives textTop = 10 + (100 - 20
			// - 40) / 2 = 30.
			textTop = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - contentHeight) / 2;
			break;
		case Gravity.BOTTOM:
			textTop = height - contentHeight - getPaddingBottom();
			break;
		default:
			textTop = getPaddingTop();
			break;
		}
	}

	@Override
	public final void invalidateDrawable(Drawable drawable) {
		// Skips the redraw while this view is changing its own drawables.
		if(!suppressInvalidate) {
			super.invalidateDrawable(drawable);
		}
	}

	/**
	 * Only overlay mode (-1) positions the icon by gravity inside the padded area; the other modes
	 * keep bounds at the origin from updateIconSize and are moved by canvas translation in onDraw.
	 */
	public final void updateIconBounds() {
		final Drawable iconDrawable = this.iconDrawable;
		if(iconMode == -1 && iconDrawable != null) {
			this.suppressInvalidate = true; // prevent invalidateDrawable -> invalidate
			final Rect frame = ScratchBuffers.tempRect, bounds = ScratchBuffers.tempRectAlt;
			getDrawingRect(frame);
			// The padded content box is the frame that Gravity.apply places the icon in.
			frame.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			final int width = iconWidth, height = iconHeight;
			Gravity.apply(gravity, width, height, frame, 0, 0, bounds);
			iconDrawable.setBounds(bounds);
			Drawable secondaryDrawable = this.secondaryDrawable;
			if(secondaryDrawable != null) {
				// The incoming crossfade icon must share the icon's bounds so the two overlap.
				secondaryDrawable.setBounds(bounds);
			}
			this.suppressInvalidate = false;
		}
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		// The hotspot goes only to the icon, not to the secondary or background drawables.
		super.drawableHotspotChanged(x, y);
		final Drawable icon = iconDrawable;
		if(icon != null) {
			icon.setHotspot(x, y);
		}
	}

	@Override
	public final void drawableStateChanged() {
		super.drawableStateChanged();
		ColorStateList textColor = textColorStateList;
		// Text color is re-resolved only for a stateful color list, and the view is redrawn only
		// if the color actually changed.
		if(textColor != null && textColor.isStateful()) {
			if(updateTextColor()) {
				invalidate();
			}
		}

		final Drawable icon = this.iconDrawable;
		final int[] state = getDrawableState();
		// The same drawable state is pushed to the icon, the incoming background and the incoming
		// icon.
		if(icon != null && icon.isStateful()) {
			icon.setState(state);
		}

		Drawable background = textBackground;
		if(background != null && background.isStateful()) {
			background.setState(state);
		}
		Drawable secondary = secondaryDrawable;
		if(secondary != null && secondary.isStateful()) {
			secondary.setState(state);
		}
	}

	@Override
	public final void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		final Drawable iconDrawable = this.iconDrawable;
		if(iconDrawable != null) {
			Utils.jumpDrawableLayers(iconDrawable);
		}
		final Drawable secondary = secondaryDrawable;
		if(secondary != null) {
			Utils.jumpDrawableLayers(secondary);
		}
		final Drawable textBackground = this.textBackground;
		// The emptyDrawable sentinel is skipped because it is shared.
		if(textBackground != null && textBackground != emptyDrawable) {
			Utils.jumpDrawableLayers(textBackground);
		}
	}

	/**
	 * Returns true only when the color resolved for the current state differs from the cached one;
	 * a state with no match resolves to 0.
	 */
	public final boolean updateTextColor() {
		final ColorStateList color = this.textColorStateList;
		if(color != null) {
			int currentTextColor = color.getColorForState(getDrawableState(), 0);
			if(currentTextColor != this.currentTextColor) {
				this.currentTextColor = currentTextColor;
				textPaint.setColor(this.currentTextColor);
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Clearing this tells onLayout no extra invalidate is needed.
		needsRedraw = false;

		TextLine[] textLines = this.textLines;
		if(textLines == null) {
			return;
		}

		int lineCount = this.lineCount;
		if(lineCount == 0) {
			return;
		}

		final int padTop = getPaddingTop(), padBottom = getPaddingBottom();
		final int height = getHeight(), width = getWidth();

		int transX, transY;
		int count = canvas.save();
		final boolean animateBackground;
		final TextAttributes pendingStyle = this.pendingStyle;
		Drawable textBackground;
		final Drawable overlayDrawable = this.overlayDrawable;

		int progress256, progressInv;

		// With a pending style, progress maps to 0..255: 0.4 gives (int)(102.5) = 102, and the
		// inverse is 153.
		if(animateBackground = pendingStyle != null) {
			progress256 = (int)(crossfadeProgress * 255 + 0.5f);
			progressInv = 255 - progress256;

			textBackground = this.textBackground;
			Drawable backgroundDrawable = this.backgroundDrawable;
			// The sentinel means the background is unchanged, so the old background is made fully
			// opaque again.
			if(textBackground == emptyDrawable) {
				if(backgroundDrawable != null && backgroundDrawable.getAlpha() != 255) {
					suppressInvalidate = true;
					backgroundDrawable.setAlpha(255);
					suppressInvalidate = false;
				}
			} else {
				// The new background is drawn here at the progress alpha while the view's own
				// background is faded by the inverse.
				if(textBackground != null) {
					suppressInvalidate = true;
					textBackground.setAlpha(progress256);
					// Bounds are set once after each size change, covering the whole view.
					if(needsDrawableBounds) {
						needsDrawableBounds = false;
						textBackground.setBounds(0, 0, width, height);
					}
					suppressInvalidate = false;
					textBackground.draw(canvas);
				}

				if(backgroundDrawable != null) {
					suppressInvalidate = true;
					backgroundDrawable.setAlpha(progressInv);
					suppressInvalidate = false;
				}
			}
		} else {
			progress256 = 0;
			progressInv = 255;
		}

		int padLeft = getPaddingLeft();
		int padRight = getPaddingRight();


		Drawable iconDrawable = this.iconDrawable;
		if(iconDrawable != null) {
			int iconWidth = this.iconWidth;
			int iconPadStart = iconPaddingStart;
			int iconX, iconY;
			// The canvas is moved to the icon's origin; transX and transY then move it from there
			// to the text origin, minus padding, which is added later.
			switch(iconMode) {
			case -1:
				transY = (this.textTop - padTop);
				transX = 0;
				break;
			case 0:
				// Left icon: e.g. height 60 and iconHeight 24 give iconY 18; the text is then
				// shifted to net x = drawableStartInset and net y = textTop - padTop.
				iconY = (height - iconHeight) / 2;
				canvas.translate(iconPadStart, iconY);
				transX = drawableStartInset - iconPadStart;
				transY = (this.textTop - iconY - padTop);
				break;
			case 1:
				// Top icon: centered horizontally, iconPaddingStart from the top; text is pushed
				// down by the icon height and margin.
				canvas.translate(iconX = ((width - iconWidth) / 2), iconPadStart);
				transX = -iconX;
				transY = ((iconHeight + iconMarginStart) + this.textTop - padTop);
				break;
			case 2:
				iconY = (height - iconHeight) / 2;
				// Right icon: iconPaddingStart from the right edge and centered vertically; the
				// text stays at the left.
				canvas.translate(iconX = (width - iconWidth - iconPadStart), iconY);
				transX = -iconX;
				transY = (this.textTop - iconY - padTop);
				break;
			default:
				// Only modes -1, 0, 1 and 2 are valid.
				throw new AssertionError();
			}

			// The incoming icon fades in at the progress alpha under the old icon, which fades out
			// by the inverse.
			if(animateBackground) {
				Drawable secondaryDrawable = this.secondaryDrawable;
				if(secondaryDrawable != null) {
					suppressInvalidate = true;
					secondaryDrawable.setAlpha(progress256);
					iconDrawable.setAlpha(progressInv);
					suppressInvalidate = false;
					secondaryDrawable.draw(canvas);
				}
			}

			iconDrawable.draw(canvas);
		} else {
			transY = (this.textTop - padTop);
			transX = 0;
		}

		canvas.translate(transX, transY);

		int padHorz = padLeft + padRight;
		int padVert = padTop + padBottom;

		// Every alpha change from here to the end is the view's own, so invalidation stays
		// suppressed until restore.
		suppressInvalidate = true;
		if(pendingStyle != null) {
			Drawable lineBackground = pendingStyle.lineBackground;
			// The same line background in both styles needs no fade, so the current one stays
			// opaque.
			if(pendingStyle.drawableConstantState == this.overlayConstantState) {
				progressInv = 255;
			} else {
				if(lineBackground != null) {
					lineBackground.setAlpha(progress256);
					for(int i = 0; i < lineCount; i++) {
						TextLine line = textLines[i];
						// Only lines with text or an ellipsis get a background.
						if(line.length > 0 || line.ellipsized) {
							drawDrawableForLine(canvas, line, lineBackground, padHorz, padVert);
						}
					}
				}
			}
			if(overlayDrawable != null) {
				overlayDrawable.setAlpha(progressInv);
			}
		}

		if(overlayDrawable != null) {
			for(int i = 0; i < lineCount; i++) {
				TextLine line = textLines[i];
				if(line.length > 0 || line.ellipsized) {
					drawDrawableForLine(canvas, line, overlayDrawable, padHorz, padVert);
				}
			}
		}

		final CharArrayBuffer textBuffer = this.textBuffer;
		if(textBuffer != null && textBuffer.sizeCopied > 0 && layoutValid) {

			Paint paint = textPaint;

			// Each ARGB channel is interpolated linearly: red 0 toward 255 at progress 102 gives 0
			// + 255 × 102 / 255 = 102.
			if(pendingStyle != null && pendingStyle.textColor != null) {
				int prevColor = savedTextColor;
				int targetColor = textColorTarget;
				if(prevColor != targetColor) {
					int alpha = ((prevColor >>> 24 ) & 0xff);
					int red = ((prevColor >>> 16) & 0xff);
					int green = ((prevColor >>> 8) & 0xff);
					int blue = (prevColor & 0xff);
					red += (((targetColor >>> 16) & 0xff) - red) * progress256 / 255;
					green += (((targetColor >>> 8) & 0xff) - green) * progress256 / 255;
					blue += ((targetColor & 0xff) - blue) * progress256 / 255;
					alpha += (((targetColor >>> 24 ) & 0xff) - alpha) * progress256 / 255;
					
					paint.setColor(     (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff));
				}
			}

			// Padding is translated only now, so line backgrounds were drawn in the unpadded space
			// and text coordinates are relative to the content box.
			canvas.translate(padLeft, padTop);

			for(int i = 0; i < lineCount; i++) {
				TextLine line = textLines[i];
				int lineLen = line.length;
				if(lineLen > 0) {
					// Each line draws straight from the shared buffer, then its ellipsis at
					// ellipsisX if it has one.
					canvas.drawText(textBuffer.data, line.start, lineLen, line.left, line.baseline, paint);
				}
				if(line.ellipsized) {
					canvas.drawText("\u2026", 0, 1, line.ellipsisX, line.baseline, paint);
				}
			}
		}
		canvas.restoreToCount(count);

		this.suppressInvalidate = false;
	}

	/**
	 * Bounds are taken before the padding translation, so adding both padding sums stretches the
	 * drawable over the padded line: left 10, right 90, padding 8 + 8 gives right 106.
	 */
	public final void drawDrawableForLine(Canvas canvas, TextLine line, Drawable drawable, int padHorz, int padVert) {
		drawable.setBounds((int)(line.left + 0.5f), (int)(line.top + 0.5f), (int)(line.right + 0.5f) + padHorz, (int)(line.bottom + 0.5f) + padVert);
		drawable.draw(canvas);
	}

	/**
	 * Returns the pooled line at a zero-based index, growing the array to at least index + 1
	 * (doubling, at least 2) and creating lines lazily; top, bottom and baseline are reset each
	 * time.
	 */
	public final TextLine obtainLine(int index, float top) {
		index++;
		TextLine[] textLines = this.textLines;
		if(textLines == null || textLines.length < index) {
			int newLen;
			if(textLines == null) {
				newLen = index < 2 ? 2 : index;
			} else {
				if((newLen = textLines.length * 2) < index) {
					newLen = index;
				}
			}

			TextLine[] buf = new TextLine[newLen];
			if(textLines != null) {
				int totalLen = textLines.length < newLen ? textLines.length : newLen;
				System.arraycopy(textLines, 0, buf, 0, totalLen);
			}
			this.textLines = buf;
			textLines = buf;
		}

		TextLine line = textLines[index - 1];
		if(line == null) {
			line = new TextLine();
			textLines[index - 1] = line;
		}

		line.top = top;
		line.bottom = top + lineHeight;
		// The baseline sits the font's descent above the bottom: top 28, lineHeight 23, bottom
		// metric 4.9 gives bottom 51 and baseline 46.1.
		line.baseline = line.bottom - textMetrics.bottom;
		return line;
	}

	/**
	 * Returns null with no buffer, an empty string for an empty buffer, otherwise the used
	 * characters.
	 */
	public final String getTextString() {
		CharArrayBuffer textBuffer = this.textBuffer;
		if(textBuffer == null) {
			return null;
		} else if(textBuffer.data != null && textBuffer.sizeCopied > 0) {
			return new String(textBuffer.data, 0, textBuffer.sizeCopied);
		} else {
			return "";
		}
	}

	@Override
	public final CharSequence getAccessibilityClassName() {
		return FastTextView.class.getName();
	}

	@Override
	public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		// Before API 23 the class name is set on the node directly.
		if (Build.VERSION.SDK_INT < 23) {
			info.setClassName(getAccessibilityClassName());
		}
		CharSequence text = null;
		if(textBuffer != null && textBuffer.sizeCopied > 0) {
			text = getTextString();
		}
		info.setText(text);
		boolean empty = text == null || text.length() == 0;
		// Text navigation actions are offered only when there is text.
		if(!empty) {
			info.addAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
			info.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
			info.setMovementGranularities(
					AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER |
					AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD |
					AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE |
					AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH |
					AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE);
		}

		// Based on the maxLines setting, not on how many lines were actually laid out.
		if(maxLines > 1) {
			info.setMultiLine(true);
		}
	}

	@Override
	public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Redraws after a measure that has not been drawn yet, since onMeasure may have changed
		// line positions.
		if(needsRedraw) {
			invalidate();
			needsRedraw = false;
		}
		if(!changed) {
			return;
		}
		// Icon size is refreshed only when the layout bounds changed.
		updateIconSize();
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Builds width and height limits from the specs and reuses the last result when both specs
		// are EXACTLY and unchanged; otherwise it lays out text for the free width, adds icon
		// space by mode, clamps to the minimums and aligns the content.
		int requestedWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int requestedHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int minWidth = this.minWidth;
		// An unspecified height lifts the height limit; otherwise the width is raised to minWidth.
		if(requestedHeightMode == MeasureSpec.UNSPECIFIED) {
			desiredHeight = Integer.MAX_VALUE;
		} else {
			if(desiredWidth < minWidth) {
				desiredWidth = minWidth;
			}
		}
		final int minHeight = this.minHeight;
		// A width that is not unspecified raises the height limit to minHeight; an unspecified
		// width removes the width limit.
		if(requestedWidthMode != MeasureSpec.UNSPECIFIED) {
			if(desiredHeight < minHeight) {
				desiredHeight = minHeight;
			}
		} else {
			desiredWidth = Integer.MAX_VALUE;
		}

		// The cache needs a valid layout, since setTextBuffer clears layoutValid.
		if(layoutValid && requestedWidthMode == MeasureSpec.EXACTLY && desiredWidth == cachedMeasuredWidth && requestedHeightMode == MeasureSpec.EXACTLY && desiredHeight == cachedMeasuredHeight) {
			setMeasuredDimension(cachedMeasuredWidth, cachedMeasuredHeight);
			return;
		}

		final int padLeft = getPaddingLeft(), padRight = getPaddingRight();
		int availContentWidth = desiredWidth - padLeft - padRight;
		final int padBottom = getPaddingBottom(), padTop = getPaddingTop();

		int calcContentWidth, calcContentHeight;

		Drawable iconDrawable = this.iconDrawable;
		int iconMode = this.iconMode;
		int drawableStartInset, drawableTopInset = 0;

		int drawableWidth = this.iconWidth;

		// Only side icons (0 and 2) take width from the text.
		if(iconDrawable != null) {
			drawableStartInset = iconPaddingStart + drawableWidth + iconMarginStart;

			if(iconMode == 0 || iconMode == 2) {
				availContentWidth -= drawableStartInset;
			}
		} else {
			drawableStartInset = 0;
		}

		// Makes onLayout invalidate if no draw happens before it.
		needsRedraw = true;
		textLayoutWidth = availContentWidth;
		layoutLines(availContentWidth);

		if(iconDrawable != null) {
			int drawableHeight = this.iconHeight;
			switch(iconMode) {
			case 0:
			case 2:
				calcContentHeight = this.contentHeight > drawableHeight ? this.contentHeight : drawableHeight;
				// Side icon: e.g. text 80, iconPaddingStart 4, icon 24, margin 8 give an inset of
				// 36 and a width of 116.
				calcContentWidth = this.contentWidth + drawableStartInset;
				if(this.contentWidth == 0) {
					calcContentWidth += iconPaddingEnd;
				}
				break;
			case -1:
				calcContentHeight = this.contentHeight > drawableHeight ? this.contentHeight : drawableHeight;
				calcContentWidth = this.contentWidth > drawableWidth ? this.contentWidth : drawableWidth;
				// Overlay and top icons clear the horizontal inset so alignContent and onDraw do
				// not shift the text.
				drawableStartInset = 0;
				break;
			case 1:
				drawableTopInset = drawableHeight + iconMarginStart + iconPaddingStart;
				calcContentWidth = this.contentWidth > drawableWidth ? this.contentWidth : drawableWidth;
				calcContentHeight = drawableTopInset + this.contentHeight;
				drawableStartInset = 0;
				break;
			default:
				throw new AssertionError(iconMode);
			}
		} else {
			calcContentWidth = this.contentWidth;
			calcContentHeight = this.contentHeight;
		}

		this.drawableStartInset = drawableStartInset;
		this.drawableTopInset = drawableTopInset;

		int bestWidth = desiredWidth;
		// Without EXACTLY the width shrinks to content plus padding when that fits the limit; an
		// unspecified width has no limit, so the content size is used.
		if(requestedWidthMode != MeasureSpec.EXACTLY) {
			int contentTotalWidth = calcContentWidth + padLeft + padRight;
			if(contentTotalWidth <= bestWidth) {
				bestWidth = contentTotalWidth;
			}
		}

		int bestHeight = desiredHeight;
		if(requestedHeightMode != MeasureSpec.EXACTLY) {
			// With collapsing enabled, empty content gives zero height, before the minimum height
			// is applied.
			if(calcContentHeight == 0 && collapseWhenEmpty) {
				bestHeight = 0;
			} else if(calcContentHeight + padTop + padBottom <= bestHeight) {
				bestHeight = calcContentHeight + padTop + padBottom;
			}
		}

		bestWidth = bestWidth < minWidth ? minWidth : bestWidth;
		bestHeight = bestHeight < minHeight ? minHeight : bestHeight;

		cachedMeasuredWidth = bestWidth;
		cachedMeasuredHeight = bestHeight;

		setMeasuredDimension(bestWidth, bestHeight);
		// Lines are aligned against the final measured size.
		alignContent(bestWidth, bestHeight);
	}

	public final void updateIconSize() {
		final Drawable d = iconDrawable;
		if(d != null) {
			// An attribute of -1 falls back to the drawable's intrinsic size.
			int width = iconWidth = this.iconWidthAttr == -1 ? d.getIntrinsicWidth() : this.iconWidthAttr;
			int height = iconHeight = this.iconHeightAttr == -1 ? d.getIntrinsicHeight() : this.iconHeightAttr;

			// Non-overlay icons get bounds at the origin because onDraw moves the canvas to them.
			if(iconMode != -1) {
				suppressInvalidate = true;
				d.setBounds(0, 0, width, height);
				Drawable secondary = this.secondaryDrawable;
				if(secondary != null) {
					secondary.setBounds(d.getBounds());
				}
				suppressInvalidate = false;
			}
		}
	}

	@Override
	public final void onPopulateAccessibilityEvent(AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);
		CharSequence text = null;
		// The text is added to the event only when there is some.
		if(textBuffer != null && textBuffer.sizeCopied > 0) {
			text = getTextString();
		}
		if(text != null) {
			event.getText().add(text);
		}
	}

	/**
	 * Null clears the text; otherwise the text is upper-cased if needed and copied into the
	 * existing buffer, whose array is reallocated only when too small.
	 */
	public final void setText(String text) {
		if(text == null) {
			setTextBuffer(null);
		} else {
			if(allCaps) {
				text = text.toUpperCase(upperCaseLocale);
			}
			CharArrayBuffer dest = textBuffer;
			if(dest == null) {
				dest = new CharArrayBuffer(text == null ? null : text.toCharArray());
				dest.sizeCopied = text.length();
				textBuffer = dest;
			} else {
				if(text == null || text.length() == 0) {
					dest.sizeCopied = 0;
				} else {
					// The array grows to exactly the text length; a shorter text reuses the larger
					// array and only sizeCopied shrinks.
					if(dest.data == null || text.length() > dest.data.length) {
						dest.data = new char[text.length()];
					}
					dest.sizeCopied = text.length();
					text.getChars(0, text.length(), dest.data, 0);
				}
			}
			setTextBuffer(textBuffer);
		}
	}

	public final void setTextBuffer(CharArrayBuffer buffer) {
		if(buffer != null) {
			// A buffer with no array, or with an empty array and no used characters, counts as no
			// text.
			if(buffer.data == null || buffer.data.length == 0 && buffer.sizeCopied <= 0) {
				buffer = null;
			}
		}
		this.textBuffer = buffer;
		// Any new text invalidates the line layout until the next measure.
		layoutValid = false;
		emptyText = buffer == null && iconDrawable == null;
		requestLayout();
		invalidate();
	}

	/**
	 * Clamps to 0..1 and stores the value; the view gets alpha times enabledAlpha, e.g. 0.5 × 0.7
	 * = 0.35.
	 */
	@Override
	public final void setAlpha(float alpha) {
		if(alpha < 0) {
			alpha = 0;
		} else {
			if(alpha > 1) {
				alpha = 1;
			}
		}

		alphaValue = alpha;
		// The first call only sets the flag.
		if(alphaInitialized) {
			super.setAlpha(alpha * enabledAlpha);
		} else {
			alphaInitialized = true; // super.setAlpha is applied only once enabledAlpha is initialized
		}
	}

	@Override
	public final float getAlpha() {
		// Returns the caller's alpha, not the value multiplied by enabledAlpha.
		return alphaValue;
	}

	@Override
	public final String toString() {
		return super.toString() + " text=" + getTextString();
	}

	@Override
	public final boolean verifyDrawable(Drawable who) {
		// The shared sentinel is never reported as one of this view's drawables.
		return (who != emptyDrawable && (who == this.iconDrawable || who == this.secondaryDrawable || who == this.textBackground)) || super.verifyDrawable(who);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The incoming background is resized on the next crossfade draw, and an overlay icon is
		// repositioned now.
		needsDrawableBounds = true;
		updateIconBounds();
	}

	@Override
	public final void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// A drawable counts as visible only when both the changed view and this view are VISIBLE.
		boolean visible = visibility == View.VISIBLE && getVisibility() == View.VISIBLE;
		if(iconDrawable != null) {
			iconDrawable.setVisible(visible, false);
		}
		if(secondaryDrawable != null) {
			secondaryDrawable.setVisible(visible, false);
		}
		if(textBackground != null) {
			textBackground.setVisible(visible, false);
		}
	}

	@Override
	public final void requestLayout() {
		// Lets restoreStyle swap the background and padding without a layout pass.
		if(!settingBackground) {
			super.requestLayout();
		}
	}

	@Override
	public final void setBackground(Drawable drawable) {
		// Records the drawable so crossfades can fade its alpha.
		super.setBackgroundDrawable(drawable);
		this.backgroundDrawable = drawable;
	}

	@Override
	public final void setEnabled(boolean enabled) {
		if(!enabled) {
			setPressed(false);
		}
		float to = enabled ? 1.f : disabledAlphaFactor;
		TextAlphaAnimation alphaAnimator = this.alphaAnimator;
		if(this.enabledAlpha != to) {
			// A shown view animates from the current enabledAlpha to the target over 250 ms;
			// otherwise enabledAlpha is set at once and alpha is applied again.
			if(isShown()) {
				if(alphaAnimator == null) {
					alphaAnimator = this.alphaAnimator = new TextAlphaAnimation(this);
				} else {
					alphaAnimator.cancel();
				}
				alphaAnimator.startValue = to;
				alphaAnimator.baseValue = this.enabledAlpha;
				alphaAnimator.delta = to - this.enabledAlpha;
				alphaAnimator.start(250L, 0.0, 1.0, false);
			} else {
				this.enabledAlpha = to;
				// In the constructor no alpha may be stored yet; it then starts at 1.
				setAlpha(alphaInitialized ? alphaValue : 1);
			}
		} else {
			// Already at the target: any running animation is cancelled.
			if(alphaAnimator != null) {
				alphaAnimator.cancel();
			}
		}
		super.setEnabled(enabled);
	}

	/**
	 * Prepares a crossfade to a scene's TextAttributes: it records text-color endpoints, picks an
	 * incoming background and icon, applies maxLines and possibly ellipsize, and saves the old
	 * values. With instance true, existing drawables are mutated in place; otherwise copies are
	 * made from their constant state. styleChanged reports whether anything visible changed.
	 */
	public final void applyStyle(SceneParams s, boolean instance) {
		TextAttributes style = s.textAttributes;
		if(style == null) {
			return;
		}
		this.suppressInvalidate = true;
		this.pendingStyle = style;
		int[] state = getDrawableState();
		boolean change = false;

		// Text-color blend endpoints are recorded only when copies are made; restoreStyle applies
		// the new color list when committing.
		if(!instance && style.textColor != null) {
			savedTextColor = textPaint.getColor();
			change = savedTextColor != (textColorTarget = style.textColor.getColorForState(getDrawableState(), 0));
		}
		if(overlayDrawable != null) {
			overlayDrawable.mutate();
		}
		Drawable lineBackground = style.lineBackground;
		if(lineBackground != null) {
			lineBackground.mutate();
		}

		Drawable previousBackground = this.backgroundDrawable;
		Drawable background = style.background;
		// The background counts as unchanged when it is the sentinel, the same object, or shares
		// the constant state; the sentinel then disables the background fade.
		if(background == emptyDrawable || background == previousBackground || (background != null && previousBackground != null && background.getConstantState() == previousBackground.getConstantState())) {
			background = this.textBackground = emptyDrawable;
		} else {
			change = true;
			this.textBackground = background;
			if(background != null) {
				background.mutate();
				background.setState(state);
				Utils.jumpDrawableLayers(background);
				background.setCallback(this);
				needsDrawableBounds = true;
			}
		}

		// The old background is mutated so fading its alpha leaves shared drawables alone, and is
		// reset to opaque if an earlier fade left it partly transparent.
		if(previousBackground != null) {
			if(previousBackground.getAlpha() != 255) {
				previousBackground = previousBackground.mutate();
				previousBackground.setAlpha(255);
			} else if(background != DrawableConstants.emptyDrawable) {
				previousBackground = previousBackground.mutate();
			}
		}

		Drawable secondaryDrawable = this.secondaryDrawable;
		if(secondaryDrawable != null) {
			// Any earlier incoming icon is detached before a new one is chosen.
			secondaryDrawable.setCallback(null);
			secondaryDrawable = null;
		}
		Drawable drawable = this.iconDrawable;
		Drawable sceneDrawable = style.drawable;
		ColorStateList tintList;
		if(drawable != null) {
			// The scene keeps the current icon; a different tint makes a retinted copy that fades
			// in over the original.
			if(sceneDrawable == DrawableConstants.emptyDrawable || sceneDrawable == null) {

				if((tintList = style.drawableTint) != null && tintList != backgroundTintList) {
					if(instance) {
						secondaryDrawable = drawable.mutate();
					} else {
						secondaryDrawable = drawable.getConstantState().newDrawable(getResources()).mutate();
						drawable.mutate();
					}
					secondaryDrawable.setBounds(drawable.getBounds());
					secondaryDrawable.setTintList(style.drawableTint);
					secondaryDrawable.setState(state);
					Utils.jumpDrawableLayers(secondaryDrawable);
					secondaryDrawable.setCallback(this);
					change = true;
				}
			} else {
				// The scene brings its own icon; the current tint is used if it gives none, and a
				// crossfade happens when the tint or the icon hash differs.
				tintList = style.drawableTint != null ? style.drawableTint : this.backgroundTintList;
				if(tintList != this.backgroundTintList || this.iconStateHash != style.drawableStateHash) {
					change = true;
					int targetHash;
					if(tintList != null) {
						if(instance) {
							sceneDrawable.mutate();
						} else {
							// When not mutating in place, a scene icon that is the current icon is
							// copied so tinting it leaves the visible one unchanged.
							if(sceneDrawable == drawable) {
								sceneDrawable = sceneDrawable.getConstantState().newDrawable(getResources()).mutate();
							}
						}
						sceneDrawable.setTintList(tintList);
						// targetHash = -1 after tinting, so the tinted drawable is taken as the
						// crossfade target whenever iconStateHash is not -1.
						targetHash = -1;
					} else {
						targetHash = style.drawableStateHash;
					}
					if(targetHash != this.iconStateHash) {
						sceneDrawable.setState(state);
						Utils.jumpDrawableLayers(sceneDrawable);
						sceneDrawable.setBounds(drawable.getBounds());
						sceneDrawable.setCallback(this);
						drawable.mutate();
						secondaryDrawable = sceneDrawable;
					}
				}
			}
		}

		this.secondaryDrawable = secondaryDrawable;
		crossfadeProgress = 0;
		// Saved even when the scene gives no value, so reverting always restores the old count.
		savedMaxLines = maxLines;

		int reqMaxLines = style.maxLines;
		if(reqMaxLines != -1) {
			maxLines = reqMaxLines;
		}

		// Saved for restoreStyle to put back.
		savedEllipsizeMode = ellipsizeMode;

		int reqEllipsize = style.ellipsize;
		// Ellipsize changes now only for this flag combination; otherwise a committing
		// restoreStyle applies it.
		if(reqEllipsize != -1 && (s.flags & 7) == 1) {
			if(savedEllipsizeMode != reqEllipsize) {
				ellipsizeMode = reqEllipsize;
			}
		}

		suppressInvalidate = false;
		styleChanged = change;
	}

	/**
	 * Ends a crossfade started by applyStyle. With instance true the target is committed:
	 * ellipsize, line background, text color, icon, tint and background are adopted. Otherwise
	 * maxLines, ellipsize, alphas and the text color are reverted. Both paths clear pendingStyle
	 * and the incoming drawables.
	 */
	public final void restoreStyle(SceneParams s, boolean instance) {
		TextAttributes style = pendingStyle;
		if(style == null) {
			return;
		}
		this.suppressInvalidate = true;
		Drawable secondaryDrawable = this.secondaryDrawable;
		Drawable iconDrawable = this.iconDrawable;
		Drawable textBackground = this.textBackground;
		if(instance) {
			int reqEllipsize = style.ellipsize;
			if(reqEllipsize != -1) {
				// Applies the ellipsize that applyStyle left for commit time.
				if((s.flags & 7) != 1) {
					if(ellipsizeMode != reqEllipsize) {
						ellipsizeMode = reqEllipsize;
					}
				}
			}

			Drawable lineBackground = style.lineBackground;
			overlayDrawable = lineBackground;
			overlayConstantState = style.drawableConstantState;

			if(lineBackground != null) {
				lineBackground.setAlpha(255);
			}
			ColorStateList textColor = style.textColor;
			if(textColor != null) {
				textColorStateList = textColor;
				updateTextColor();
			}

			Drawable icon = this.iconDrawable;
			if(icon != null) {
				// The incoming icon replaces the current one and takes the scene's hash.
				if(secondaryDrawable != null && secondaryDrawable != DrawableConstants.emptyDrawable && secondaryDrawable != icon) {
					icon.setCallback(null);
					secondaryDrawable.setAlpha(255);
					icon = this.iconDrawable = secondaryDrawable;
					iconStateHash = style.drawableStateHash;
				}
				icon.setAlpha(255);
			}

			backgroundTintList = style.drawableTint;
			if(textBackground != emptyDrawable) {
				// setBackground can replace padding with the drawable's own, so the old padding is
				// saved and put back while layout requests are swallowed.
				settingBackground = true;
				int paddingLeft = getPaddingLeft();
				int paddingTop = getPaddingTop();
				int paddingBottom = getPaddingBottom();
				int paddingRight = getPaddingRight();
				super.setBackground(textBackground);
				this.backgroundDrawable = textBackground;
				setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				settingBackground = false;
				if(textBackground != null && textBackground.getAlpha () != 255) {
					textBackground.setAlpha(255);
				}
			}

		} else {
			// Revert path: restores maxLines, the ellipsize mode, full alpha on every drawable,
			// and the current text color.
			maxLines = savedMaxLines;
			if(ellipsizeMode != savedEllipsizeMode) {
				ellipsizeMode = savedEllipsizeMode;
			}
			// The incoming icon is detached unless it is the icon object itself, as when
			// applyStyle mutated in place.
			if(secondaryDrawable != null && secondaryDrawable != iconDrawable) {
				secondaryDrawable.setCallback(null);
			}
			Drawable backgroundDrawable = this.backgroundDrawable;
			if(backgroundDrawable != null) {
				backgroundDrawable.setAlpha(255);
			}
			if(iconDrawable != null) {
				iconDrawable.setAlpha(255);
			}
			Drawable overlayDrawable = this.overlayDrawable;
			if(overlayDrawable != null) {
				overlayDrawable.setAlpha(255);
			}
			if(textBackground != null && textBackground != emptyDrawable) {
				textBackground.setCallback(null);
			}
			// The paint goes back to the state color, undoing any blend onDraw left.
			textPaint.setColor(currentTextColor);
		}

		this.suppressInvalidate = false;
		this.secondaryDrawable = null;
		this.textBackground = null;
		this.pendingStyle = null;
	}

	/**
	 * Builds the scene's TextAttributes from attributes. The parent scene first gets a reset style
	 * capturing the view's current values, once. The new style starts from the partial scene's
	 * values and is then overridden by any attribute present.
	 */
	public final void readStyleAttributes(SceneParams s, AttributeSet attrs, SceneParams partialScene) {
		Context context = getContext();

		final TypedArray a = context.obtainStyledAttributes(attrs, LayoutStyleables.FAST_TEXT_VIEW_STYLE, 0, 0);
		SceneParams resetScene = s.parentScene;
		TextAttributes resetStyle = resetScene.textAttributes;
		// Only the first call records the reset style, so later scenes cannot overwrite the
		// captured original state.
		if(resetStyle == null) {
			resetStyle = new TextAttributes();
			resetStyle.lineBackground = this.overlayDrawable;
			resetStyle.drawableConstantState = this.overlayConstantState;
			resetStyle.textColor = this.textColorStateList;
			resetStyle.maxLines = this.maxLines;
			resetStyle.background = this.backgroundDrawable;
			resetStyle.drawableTint = this.backgroundTintList;
			resetStyle.drawable = this.iconDrawable;
			resetStyle.drawableStateHash = this.iconStateHash;
			resetStyle.ellipsize = this.ellipsizeMode;

			resetScene.textAttributes = resetStyle;
		}
		TextAttributes style = new TextAttributes();
		if(partialScene != null) {
			TextAttributes partialStyle = partialScene.textAttributes;
			if(partialStyle != null) {
				style.lineBackground = partialStyle.lineBackground;
				style.drawableConstantState = partialStyle.drawableConstantState;
				style.textColor = partialStyle.textColor;
				style.maxLines = partialStyle.maxLines;
				style.background = partialStyle.background;
				style.drawableTint = partialStyle.drawableTint;
				style.drawable = partialStyle.drawable;
				style.drawableStateHash = partialStyle.drawableStateHash;
				style.ellipsize = partialStyle.ellipsize;
			}
		}
		s.textAttributes = style;

		// line background
		if(a.hasValue(6)) {
			Drawable src = a.getDrawable(6);
			style.lineBackground = src;
			if(src != null) {
				style.drawableConstantState = src.getConstantState();
			}
		}
		// text color
		if(a.hasValue(0)) {
			style.textColor = a.getColorStateList(0);
			if(Build.VERSION.SDK_INT >= 23) {
				style.textColor = a.getColorStateList(0);
			} else {
				style.textColor = LayoutStyleables.getColorStateList(context, a, 0);
			}
		}

		// Absent attributes keep the value copied from the partial scene.
		style.maxLines = a.getInteger(3, style.maxLines);
		style.ellipsize = a.getInteger(1, style.ellipsize);

		// background: an integer 0 clears it
		int valueType = a.getType(2);
		// Background resolution: an integer 0 clears it, a real value loads it, an explicit empty
		// value on API 22 and up clears it, and an absent value keeps a partial scene's drawable
		// or else the sentinel meaning "unchanged".
		if(valueType >= TypedValue.TYPE_FIRST_INT && valueType <= TypedValue.TYPE_LAST_INT && a.getInteger(2, 0) == 0) {
			style.background = null;
		} else {
			if(valueType != TypedValue.TYPE_NULL) {
				style.background = a.getDrawable(2);
			} else {
				if (Build.VERSION.SDK_INT >= 22 && a.hasValueOrEmpty(2)) {
					style.background = null;
				} else {
					if(style.background == null) {
						style.background = emptyDrawable;
					}
				}
			}
		}

		// icon: an integer 0 clears it
		valueType = a.getType(4);
		// The icon follows the same rules as the background.
		if(valueType >= TypedValue.TYPE_FIRST_INT && valueType <= TypedValue.TYPE_LAST_INT && a.getInteger(4, 0) == 0) {
			style.drawable = null;
		} else {
			if(valueType != TypedValue.TYPE_NULL) {
				Drawable dr = a.getDrawable(4);
				style.drawable = dr;
				if(dr != null) {
					Drawable.ConstantState state = dr.getConstantState();
					// This hash is what applyStyle compares with the current iconStateHash.
					style.drawableStateHash = state != null ? state.hashCode() : 0;
				}
			} else {
				if (Build.VERSION.SDK_INT >= 22 && a.hasValueOrEmpty(4)) {
					style.drawable = null;
				} else {
					if(style.drawable == null) {
						style.drawable = emptyDrawable;
					}
				}
			}
		}

		// icon tint
		if(a.hasValue(5)) { 
			// Only a tint that is present replaces the one from the partial scene.
			style.drawableTint = Build.VERSION.SDK_INT >= 23 ? a.getColorStateList(5) : LayoutStyleables.getColorStateList(context, a, 5);
		}

		a.recycle();
	}
}
