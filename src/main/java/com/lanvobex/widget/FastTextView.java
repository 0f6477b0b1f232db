/*
 * Renders text without a full text layout engine. onMeasure wraps the characters into reusable
 * LayoutLine records, breaking at spaces, at newlines and at maxLines, and can end the last line
 * with an ellipsis. layoutLines then shifts those lines for gravity, and onDraw paints the
 * optional drawable (left, top, right or centered behind the text), the per-line backgrounds and
 * the glyphs. The scene methods work as a sequence. readSceneAttributes builds a TextStyle,
 * applySceneParams prepares an overlay drawable and a transition background, and setSceneProgress
 * drives an alpha cross-fade that onDraw renders. setSceneApplied then commits the style or
 * reverts it. The enabled state fades a separate alpha factor that is multiplied into the user
 * alpha, and boundsUpdating mutes drawable invalidation callbacks while the view changes its own
 * drawables.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AnimatorBase;
import unnamed.BaseTextView;
import unnamed.ColorStateListCompat;
import unnamed.DrawableUtils;
import unnamed.Scene;
import unnamed.TextAppearanceHelper;

public class FastTextView extends BaseTextView implements Scene.AttributeReader, Scene.SceneTarget {
	/**
	 * Scratch array shared by all instances, filled by measureEllipsis with the widths of the
	 * ellipsis and the space.
	 */
	private static final float[] ellipsisWidths = new float[2];
	/**
	 * Sentinel in TextStyle and transitionBackground meaning "leave unchanged", as distinct from
	 * null, which means "remove".
	 */
	private static final Drawable emptyDrawable = DrawableUtils.NO_DRAWABLE;
	
	@NonNull
	private final Paint textPaint = new Paint();
	@NonNull
	private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
	
	/** The drawable for this TextView. */
	@Nullable
	protected Drawable drawable;
	
	/**
	 * Hash of the drawable's ConstantState, or 0 when it has none; a scene style with a different
	 * hash counts as a different drawable.
	 */
	protected int drawableStateHash;
	@Nullable
	protected ColorStateList drawableTint;
	
	/**
	 * The value -1 means the drawable's intrinsic size is used; see updateDrawableSize.
	 */
	private int configuredDrawableWidth = -1;
	private int configuredDrawableHeight = -1;
	
	/**
	 * Effective drawable size resolved by updateDrawableSize from the configured or intrinsic
	 * size.
	 */
	private int drawableWidth;
	private int drawableHeight;
	
	/**
	 * -1 means centered behind the text, 0 left, 1 top and 2 right; onMeasure and onDraw throw
	 * AssertionError for any other value.
	 */
	private int drawablePosition = -1;
	/**
	 * Gap between the drawable and the text; drawableEdgePadding is the drawable's offset from the
	 * view edge.
	 */
	private int drawablePadding;
	private int drawableEdgePadding;
	
	/**
	 * When set, onMeasure lays out no characters and produces one empty zero-height line, so only
	 * the drawable is sized and drawn.
	 */
	private boolean singleLineMode;
	private boolean allCaps;
	/**
	 * A value of 1 turns on single-line wrapping: newlines become spaces and no break points are
	 * tracked.
	 */
	private int maxLines;
	/**
	 * alphaScale target used while the view is disabled.
	 */
	protected float disabledAlpha = 0.7f;

	/**
	 * When set, the last allowed line gets an ellipsis if more text follows it.
	 */
	private boolean ellipsizeLines;
	/**
	 * The horizontal bits align lines in layoutLines, the vertical bits place the text block, and
	 * updateDrawableBounds uses the whole value for a centered drawable.
	 */
	private int gravity;
	private float ellipsisWidth;
	
	/**
	 * Width of a space, used in place of a newline's width in single-line mode.
	 */
	private float spaceWidth;
	@Nullable
	private CharArrayBuffer textBuffer;
	
	/**
	 * Set by each full measure so the next onLayout invalidates once; onLayout or onDraw clears
	 * it.
	 */
	private boolean invalidateOnLayout;
	/**
	 * Set by onMeasure and cleared by setTextContent; while it is set, onMeasure can reuse the
	 * cached size for identical exact specs.
	 */
	private boolean layoutValid;
	
	/**
	 * Number of valid entries at the start of lines; entries past it are stale objects kept for
	 * reuse.
	 */
	protected int lineCount;
	
	/**
	 * The view's real alpha is alpha * alphaScale; alpha is the caller's value and alphaScale is
	 * the enabled or disabled dimming.
	 */
	protected float alphaScale = 1f;
	protected float alpha;
	/**
	 * False until the first setAlpha call, which only records the value; see the constructor's
	 * tail.
	 */
	private boolean alphaInitialized;
	
	/**
	 * Rounded size of the laid-out text block, without padding or drawable.
	 */
	private int textWidth;
	private int textHeight;
	
	@Nullable
	private 
	TextStyle currentStyle;
	
	/**
	 * maxLines before a scene override; setSceneApplied(false) restores it.
	 */
	private int savedMaxLines;
	/**
	 * Tells onDraw to resize transitionBackground to the view on its next frame.
	 */
	private boolean sizeChanged;

	@Nullable
	protected LayoutLine[] lines;
	
	/**
	 * While true, invalidateDrawable ignores callbacks, so alpha, bounds or state changes the view
	 * makes itself cause no extra invalidations.
	 */
	protected boolean boundsUpdating;
	
	@Nullable
	private float[] charWidths;

	/**
	 * Lets an empty view measure zero height when the height spec is not exact.
	 */
	private boolean zeroHeightIfEmpty;
	
	/**
	 * Floors applied to the spec sizes and to the final measured size.
	 */
	private int minWidth;
	private int minHeight;
	
	@Nullable
	private ColorStateList textColorList;

	@Nullable
	private Locale locale;
	
	/**
	 * Font top-to-bottom height in whole pixels; lineSpacing is the extra gap added between lines.
	 */
	private int lineHeight;
	private int lineSpacing;

	@Nullable
	protected Drawable lineBackground;
	
	@Nullable
	private Drawable.ConstantState lineBackgroundState;
	
	@Nullable
	protected Drawable backgroundDrawable;
	
	@Nullable
	private Drawable transitionBackground;
	@Nullable
	private Drawable overlayDrawable;

	/**
	 * Scene progress in the range 0 to 1; onDraw turns it into the alpha pair.
	 */
	private float transitionProgress;
	/**
	 * Color at the end of the scene; originalTextColor is the paint color at its start, and onDraw
	 * interpolates between them.
	 */
	private int targetTextColor;
	
	private int originalTextColor;
	/**
	 * Last color resolved from textColorList; setSceneApplied(false) restores the paint to it.
	 */
	private int currentTextColor;
	
	/**
	 * Row width taken by a left or right drawable, padding included; it is zero for top or
	 * centered drawables.
	 */
	private int textStartOffset;
	
	/**
	 * Set in setSceneApplied while the background is swapped and the padding restored, so
	 * requestLayout is skipped meanwhile.
	 */
	private boolean inBackgroundUpdate;
	/**
	 * Height above the text taken by a top drawable; layoutLines takes it out of the box.
	 */
	private int drawableTopInset;
	
	@Nullable
	private AlphaAnimator alphaAnimator;
	
	/**
	 * Top of the text block from vertical gravity, measured inside the area below any top
	 * drawable.
	 */
	private int textTop;
	
	/**
	 * Last measured size, cached for the exact-spec fast path in onMeasure.
	 */
	private int measuredWidth;
	
	private int measuredHeight;
	
	
	public
	FastTextView(Context context) {
		this(context, null);
	}
	
	public
	FastTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}
	
	public
	FastTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		
		// Left alignment is required because each line's x position is computed explicitly as
		// line.left.
		textPaint.setTextAlign(Paint.Align.LEFT);
		
		final Resources.Theme theme = context.getTheme();
		
		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.by, defStyle, defStyleRes);
		// The helper receives textPaint and fontMetrics, and the color list it returns (null when
		// there is none) becomes the default text color below.
		final ColorStateList defaultTextColors = TextAppearanceHelper.readTextAppearance(context, textPaint, fontMetrics, theme, a);
		a.recycle();

		a = theme.obtainStyledAttributes(attrs, R.styleable.A, defStyle, defStyleRes);
		// Defaults to left and top when the attribute is absent.
		gravity = a.getInteger(R.styleable.P, Gravity.LEFT | Gravity.TOP);
		
		final String text = a.getString(R.styleable.W);
		
		lineBackground = a.getDrawable(R.styleable.ad);
		// Its ConstantState is kept so a scene can tell whether it uses the same line background.
		if(lineBackground != null) lineBackgroundState = lineBackground.getConstantState();

		// A boolean attribute forces one line; otherwise lines are unlimited unless a count is
		// given.
		if(a.getBoolean(R.styleable.V, false)) {
			maxLines = 1;
		} else {
			maxLines = a.getInt(R.styleable.S, Integer.MAX_VALUE);
		}

		drawablePadding = a.getDimensionPixelSize(R.styleable.M, 0);
		drawableEdgePadding = a.getDimensionPixelSize(R.styleable.Z, 0);

		// -1 defaults keep the drawable's intrinsic size.
		configuredDrawableWidth = a.getDimensionPixelSize(R.styleable.ac, -1);
		configuredDrawableHeight = a.getDimensionPixelSize(R.styleable.X, -1);
		
		// On API 23 and up the list is read from the TypedArray directly; earlier versions go
		// through the compat helper.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			drawableTint = a.getColorStateList(R.styleable.ab);	
		} else {
			drawableTint = ColorStateListCompat.getColorStateList(context, a, R.styleable.ab);
		}

		final Drawable d = a.getDrawable(R.styleable.L);
		// drawable is still null at this point in construction, so any non-null value is
		// installed.
		if(d != null && d != drawable) {
			if(drawable != null) {
				drawable.setCallback(null);
				unscheduleDrawable(drawable);
			}
			
			drawable = d;
			if(drawable != null) {
				final Drawable.ConstantState state = drawable.getConstantState();
				drawableStateHash = state != null ? state.hashCode() : 0;
				// The callback lets the drawable invalidate and schedule through this view, and
				// verifyDrawable accepts it.
				drawable.setCallback(this);
				drawable.setVisible(getVisibility() == View.VISIBLE, false);
				
				if(drawableTint != null) {
					// mutate first, so the tint does not spread to other drawables sharing the
					// same constant state.
					drawable.mutate();
					drawable.setTintList(drawableTint);
				}
				if(drawable.isStateful()) {
					drawable.setState(getDrawableState());
				}
			}
			// Resolves drawableWidth and drawableHeight, which onMeasure needs.
			updateDrawableSize();
			
			if(layoutValid) {
				updateDrawableBounds();
				requestLayout();
				invalidate();
			}
		}

		singleLineMode = a.getBoolean(R.styleable.Y, false);
		// The default is centered (-1) in single-line mode and left (0) otherwise.
		drawablePosition= a.getInteger(R.styleable.aa, singleLineMode ? -1 : 0);
		ellipsizeLines= a.getInteger(R.styleable.N, 0) == 3;

		allCaps = a.getInteger(R.styleable.J, 0) == 3;
		
		minWidth= a.getDimensionPixelSize(R.styleable.U, 0);
		minHeight= a.getDimensionPixelSize(R.styleable.T, 0);

		// Read before the enabled attribute below, because setEnabled(false) dims the view to this
		// value.
		disabledAlpha = a.getFloat(R.styleable.K, disabledAlpha);

		final float lineSpacingMultiplier = a.getFloat(R.styleable.R, 1.0f);
		final int lineSpacingExtra = a.getDimensionPixelSize(R.styleable.Q, 0);

		if(!a.getBoolean(R.styleable.O, true)) {
			// The view is not shown yet, so setEnabled writes disabledAlpha straight into
			// alphaScale and records alpha as 1; the super.setAlpha call at the end of the
			// constructor then applies 1 × 0.7 with the default.
			setEnabled(false);
		}
		
		zeroHeightIfEmpty = a.getBoolean(R.styleable.I, false);
		
		a.recycle();
		
		// Apply default colors.
		final ColorStateList colors;
		if(defaultTextColors != null) {
			colors = defaultTextColors;
		} else {
			colors = ColorStateList.valueOf(Color.BLACK);
		}
		// colors cannot be null after the fallback above.
		if(colors == null) throw new NullPointerException();
		textColorList = colors;
		updateTextColor();
		
		if(allCaps) this.locale = Locale.getDefault();
		
		// Example: font top -10.6 and bottom 2.9 give 13.5, plus 0.5, truncated to 14.
		lineHeight = (int) (-fontMetrics.top + fontMetrics.bottom + 0.5f);
		// Spacing adds the fraction of the font height over 1.0, plus the fixed extra. Example:
		// height 13.5, multiplier 1.2 and extra 2 give 2.7 + 0.5 → 3, then 3 + 2 = 5.
		lineSpacing = (int)((-fontMetrics.top + fontMetrics.bottom) * (lineSpacingMultiplier - 1f) + 0.5f) + lineSpacingExtra;
		
		// Runs after the text appearance is applied, so the ellipsis and space are measured at the
		// final text size.
		measureEllipsis();
		
		if(text != null) {
			// Runs after allCaps and locale are set, because setTextContent upper-cases with them.
			setTextContent(text);
		}
		
		// A setAlpha call made while the superclass constructor runs happens before this class's
		// field initializers. It records alpha and sets alphaInitialized, which have no
		// initializers and keep those values. It skips super.setAlpha, so the scaled value is
		// applied here once alphaScale is set.
		if(alphaInitialized) {
			super.setAlpha(alpha * alphaScale);
		} else {
			alpha = 1f;
			alphaInitialized = true;
		}
	}

	private void
	measureEllipsis() {
		// Measures the ellipsis and the space in one call, into entries 0 and 1.
		textPaint.getTextWidths("\u2026 ", 0, 2, ellipsisWidths);

		// Only the ellipsis char counts to the ellipsis width, the trailing space is measured separately
		for(int i = 0, si = ellipsisWidths.length - 2; i <= si; i++) {
			ellipsisWidth += ellipsisWidths[i];
		}
		spaceWidth = ellipsisWidths[1];
	}

	@Override
	public String
	toString() {
		// Prints only the live sizeCopied characters, not the whole backing array.
		return super.toString() + " text=" + (textBuffer != null && textBuffer.data != null && textBuffer.sizeCopied > 0 ? new String(textBuffer.data, 0, textBuffer.sizeCopied) : "");
	}
	
	@Override
	public void
	requestLayout() {
		// Suppressed only while setSceneApplied swaps the background and restores the padding.
		if(!inBackgroundUpdate) {
			super.requestLayout();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void
	setBackground(Drawable background) {
	    super.setBackgroundDrawable(background);
	    
		// Recorded because scene transitions fade this drawable's alpha.
		backgroundDrawable = background;
	}

	public final void
	setTextContent(@Nullable String text) {
		if(text == null) {
			text = "";
		} else if(allCaps) {
			text = text.toUpperCase(locale);
		}
		
		if(textBuffer != null) {
			CharArrayBuffer buffer = textBuffer;
			if(buffer == null) throw new IllegalArgumentException();
			
			if(text == null || text.length() == 0) {
				buffer.sizeCopied = 0;
			} else {
				// Grows to exactly the new length; a shorter text keeps the larger array and only
				// sizeCopied shrinks.
				if(buffer.data == null || text.length() > buffer.data.length) {
					buffer.data = new char[text.length()];
				}

				buffer.sizeCopied = text.length();
				text.getChars(0, text.length(), buffer.data, 0);
			}
			
		} else {
			CharArrayBuffer buffer;
			if(text == null) {
				buffer = new CharArrayBuffer(null);
			} else {
				buffer = new CharArrayBuffer(text.toCharArray());
				buffer.sizeCopied = text.length();				
			}
			
			textBuffer = buffer;
		}
		
		final CharArrayBuffer buffer = textBuffer;
		// A buffer with no capacity is dropped. Example: an empty first text makes an empty array
		// and a sizeCopied of 0, so textBuffer becomes null.
		textBuffer = buffer != null && (buffer.data != null && (buffer.data.length != 0 || buffer.sizeCopied > 0)) ? buffer : null;

		// Clearing layoutValid disables the cached-size fast path, so onMeasure lays out the new
		// text.
		layoutValid = false;
		requestLayout();
		invalidate();
	}
	
	private void
	initLines(boolean zeroHeight) {
		resetLine(0, 0);
		
		lineCount = 1;
		textWidth = 0;
		textHeight = zeroHeight ? 0 : lineHeight;
	}
	
	private LayoutLine
	obtainLine(int index, float top) {
		int newLinesCount = index + 1;
		LayoutLine[] lines = this.lines;
		if(lines == null || lines.length < newLinesCount) {
			final LayoutLine[] oldLines = lines;
			// Start with 4 lines, then grow twice
			int newSize;
			if(oldLines == null) {
				newSize = newLinesCount >= 4 ? newLinesCount : 4;
			} else {
				newSize = oldLines.length * 2;
				if(newSize < newLinesCount) newSize = newLinesCount;
			}
			lines = new LayoutLine[newSize];
			if(oldLines != null) System.arraycopy(oldLines, 0, lines, 0, oldLines.length < lines.length ? oldLines.length : lines.length);
			this.lines = lines;
		}
		
		LayoutLine line = lines[index]; 
		if(line == null) line = lines[index] = new LayoutLine();
		
		line.top = top;
		line.bottom = top + lineHeight;
		// Baseline sits fontMetrics.bottom above the line bottom. Example: top 0, lineHeight 14
		// and bottom 2.9 give a baseline of 11.1.
		line.baseline = top + lineHeight - fontMetrics.bottom;
		
		return line;
	}
	
	private LayoutLine
	resetLine(int index, float top) {
		final LayoutLine line = obtainLine(index, top);
		line.start = 0;
		line.length = 0;
		line.left = line.right = 0;
		line.ellipsized = false;
		return line;
	}
	

	@Override
	protected void
	onMeasure(int widthSpec, int heightSpec) {
		final int widthMode = MeasureSpec.getMode(widthSpec);
		final int heightMode = MeasureSpec.getMode(heightSpec);

		int maxWidth = MeasureSpec.getSize(widthSpec);
		int maxHeight = MeasureSpec.getSize(heightSpec);

		final int minWidth = this.minWidth;
		// An unspecified spec means unbounded; any other spec size is raised to the minimum.
		if(widthMode == MeasureSpec.UNSPECIFIED) {
			maxWidth = Integer.MAX_VALUE;
		} else if(maxWidth < minWidth) {
			maxWidth = minWidth;
		}
		
		final int minHeight = this.minHeight;
		if(heightMode == MeasureSpec.UNSPECIFIED) {
			maxHeight = Integer.MAX_VALUE;
		} else if(maxHeight < minHeight) {
			maxHeight = minHeight;
		}

		// Skips the whole layout when the text is unchanged and both exact sizes match the last
		// result.
		if(layoutValid && widthMode == MeasureSpec.EXACTLY && maxWidth == measuredWidth && heightMode == MeasureSpec.EXACTLY && maxHeight == measuredHeight) {
			setMeasuredDimension(measuredWidth, measuredHeight);
			return;
		}
		
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		
		final int paddingWidth = paddingLeft + paddingRight;
		int drawableWidth = 0;
		// Width left for each line inside the padding; a side drawable narrows it further below.
		int lineWidth = maxWidth - paddingWidth;
		final int paddingBottom = getPaddingBottom();
		final int paddingTop = getPaddingTop();
		
		final Drawable drawable = this.drawable;
		if(drawable != null) {
			drawableWidth = this.drawableWidth + drawableEdgePadding + drawablePadding;
			if(drawablePosition == 0 || drawablePosition == 2) {
				// Only a left or right drawable takes width from the lines. Example: width 24, edge
				// padding 4 and padding 8 leave 36 px less per line.
				lineWidth -= drawableWidth;
			}
		}
		
		invalidateOnLayout = true;
		layoutValid = true;
		
		final CharArrayBuffer textBuffer = this.textBuffer;
		final boolean zeroHeight = singleLineMode || zeroHeightIfEmpty;
		// Single-line mode, empty text and a row with no room all skip wrapping and give one empty
		// line.
		if(singleLineMode || textBuffer == null || textBuffer.sizeCopied <= 0 || textBuffer.data == null || textBuffer.data.length == 0 || lineWidth <= 0) {
			initLines(zeroHeight);
			
		} else {
			final int textLength = textBuffer.sizeCopied;
			float[] charWidths = this.charWidths;
			if(charWidths == null || charWidths.length < textLength) {
				final float[] oldWidths = charWidths;
				charWidths = new float[textLength];
				if(oldWidths != null) System.arraycopy(oldWidths, 0, charWidths, 0, oldWidths.length < textLength ? oldWidths.length : textLength);
				this.charWidths = charWidths;
			}
			
			final char[] chars = textBuffer.data;
			// The return value is the number of characters measured, and the loop below uses only
			// that many.
			final int measuredLength = textPaint.getTextWidths(chars, 0, textBuffer.sizeCopied, charWidths);
			if(measuredLength >= 0 && measuredLength != textBuffer.sizeCopied) {
				// Keep only the measured part of the text
				textBuffer.sizeCopied = measuredLength;
			}
			
			final int maxLines = this.maxLines;
			final boolean singleLine = maxLines == 1;
			
			int lineIndex = 0;
			
			int lineTextStart = 0;
			float lineTop = 0; 
			float maxLineWidth = 0;
			
			// Last break candidate on the current line: the index of the first space of a run that
			// follows non-space characters, and the x position where it starts.
			int lastSpaceIndex = -1;
			float lastSpaceLeft = 0;

			// A line that so far holds only spaces keeps allowBreakAtSpace false, so breaking
			// there cannot leave an empty line.
			boolean hadNonSpaces = false;
			boolean allowBreakAtSpace = true;

			int charsInLine = 0;
			float contentWidth = 0;
			// Each character adds its width. When the line overflows, meets a newline or reaches
			// the last character, a line is emitted and layout either continues or stops at
			// maxLines.
			for(int ci = 0, si = measuredLength - 1; ci <= si; ci++) {
				char c = chars[ci];
				float cw = charWidths[ci];
				
				boolean split = false;
				if(c == '\n') {
					// In single-line mode a newline is drawn as a space; otherwise it ends the
					// line.
					if(singleLine) {
						c = ' ';
						cw = spaceWidth;
					} else {
						split = true;
					}
				}

				if(charsInLine == 0 && lineIndex > 0) {
					// Skip leading spaces of the wrapped line
					while(ci <= si && (Character.isSpace(c) || (singleLine && c == '\n'))) {
						ci++;
						if(ci <= si) {
							c = chars[ci];
							cw = charWidths[ci];
						}
						lineTextStart = ci;
					}
					// Only spaces remained, so one empty line is added at lineTop and layout ends.
					if(ci > si) {
						lineTop = resetLine(lineIndex, lineTop).bottom;
						
						lineIndex ++;
						break;
					}
				}
				
				contentWidth += cw;
				charsInLine++;
				
				final boolean overflow = contentWidth > lineWidth;
				if(overflow || split || ci == si) {
					int textEnd;
					float right;

					// The newline stays inside the line's span for the next start, but is excluded
					// from the length and the width. textEnd points past it so the next line
					// starts after it.
					if(split) {
						textEnd = ci + 1;
						
						charsInLine--;

						if(cw > 0) {
							contentWidth -= cw;
							right = contentWidth > lineWidth ? lineWidth : contentWidth;
						} else {
							right = contentWidth;
						}

					} else if(overflow && charsInLine == 1) {
						// first, 1 character added and it is overflow.
						right = lineWidth;
						textEnd = ci + 1;
						
						// A surrogate pair stays together, so the low half joins this line as
						// well.
						if(Character.isHighSurrogate(c) && ci < si) {
							textEnd++;
							ci++;
							charsInLine ++;
						}
						
					} else if(overflow) {
						// find nearest; split text or jump to the next
						if(Character.isSpace(c)) {
							right = contentWidth - cw;
							textEnd = ci;
						} else {
							right = lastSpaceLeft;
							textEnd = lastSpaceIndex;
						}
						
						if(textEnd != -1 && allowBreakAtSpace) {
							// ci is rewound so the loop's increment resumes at textEnd. The
							// leading-space skip then drops the spaces there.
							charsInLine = textEnd - lineTextStart;
							ci = textEnd - 1;
						} else if(contentWidth > lineWidth) {
							// No usable space: the overflowing character is moved to the next
							// line, and ci-- makes the loop read it again.
							charsInLine --;
							right = contentWidth - cw;
							textEnd = ci;
							ci--;
						} else {
							right = contentWidth;
							textEnd = ci + 1;
						}
					} else {
						right = contentWidth;
						textEnd = ci;
					}
					
					// Spacing goes before every line except the first, so it never adds to the
					// bottom.
					if(lineIndex > 0) {
						lineTop += lineSpacing;
					}
					
					final LayoutLine line = obtainLine(lineIndex, lineTop);
					line.start = lineTextStart;
					line.length = charsInLine;
					// left is 0 for now; layoutLines moves it for centered or right gravity.
					line.left = 0; 
					line.right = right;
					line.lineWidth = right;
					line.ellipsized = false;
					
					lineTop = line.bottom;
					if(right > maxLineWidth) {
						maxLineWidth = right;
					}
					
					lineIndex ++;
					// While lines remain, the per-line state is reset and wrapping continues from
					// textEnd.
					if(lineIndex < maxLines) {
						// A newline as the very last character adds an empty line after it.
						// Example: "ab\n" lays out as two lines.
						if(split && ci == si) {
							lineTop = resetLine(lineIndex, lineTop).bottom;
							
							lineIndex ++;
							if(lineIndex >= maxLines) {
								break;
							}
						}
						
						lineTextStart = textEnd;
						contentWidth = 0;
						charsInLine = 0;
						
						lastSpaceIndex = -1;
						lastSpaceLeft = 0;
						
						hadNonSpaces = false;
						allowBreakAtSpace = true;
						
						continue;
					}
					
					// The line limit was hit with text still after ci, so the line is shortened if
					// needed to fit an ellipsis.
					if(ellipsizeLines && ci < si) {
						line.ellipsized = true;

						if(right <= lineWidth - ellipsisWidth) { //  fits, just add space
							line.ellipsisLeft = right;
						} else if(lineWidth > ellipsisWidth) {
							float freeWidth = lineWidth - right;
							// Drops characters from the end until enough width is free. Example:
							// lineWidth 100, right 98, ellipsis 10 and characters 6 wide: 2 + 6 =
							// 8 is not enough, 8 + 6 = 14 is, so two characters go and the
							// ellipsis starts at 86.
							while(ci >= line.start) {
								freeWidth += charWidths[ci];
								if(freeWidth >= ellipsisWidth) {
									break;
								}
								ci--;
							}
							line.length = ci - line.start;
							
							line.ellipsisLeft = lineWidth - freeWidth;
						} else {
							// The line is narrower than the ellipsis, so it shows only the
							// ellipsis at x 0.
							line.length = 0;
							line.ellipsisLeft = 0;
						}
						
						// The line's right edge and width now include the ellipsis, capped at the
						// row width.
						float ellipsisRight = line.ellipsisLeft + ellipsisWidth;
						if(ellipsisRight > lineWidth) ellipsisRight = lineWidth;
						line.right = ellipsisRight;
						line.lineWidth = ellipsisRight;
					}
					
					break;
				}
				// Break points are tracked only for multi-line text.
				if(!singleLine) {
					if(Character.isSpace(c)) {
						if(charsInLine == 1) {
							allowBreakAtSpace = hadNonSpaces;
						}
						
						if(lastSpaceIndex == -1 || hadNonSpaces) {
							hadNonSpaces = false;
							
							lastSpaceLeft = contentWidth - cw;
							lastSpaceIndex = ci;
						}
					} else {
						hadNonSpaces = true;
						allowBreakAtSpace = true;
					}
				}
			}
			
			// lineIndex is 0 only when no characters were measured, and then one empty full-height
			// line is used.
			if(lineIndex > 0) {
				this.lineCount = lineIndex;
				this.textWidth = (int)(maxLineWidth + 0.5f);
				this.textHeight = (int)(lineTop + 0.5f);
			} else {
				initLines(false);
			}
		}
		
		final int fullWidth;
		final int fullHeight;
		final int topInset;
		if(drawable != null) {
			final int drawableHeight = this.drawableHeight;
			switch(drawablePosition) {
				// Example: text 80×14 with a 24×24 drawable, edge padding 4 and padding 8: a side
				// position gives 116×24, a top position gives 80×(14 + 8 + 24 + 4) = 80×50, and
				// centered gives 80×24.
				case -1: // drawable is centered under the text
					drawableWidth = 0;
					topInset = 0;
					fullWidth = Math.max(textWidth, this.drawableWidth);
					fullHeight = Math.max(textHeight, drawableHeight);
					break;
					
				case 0: // left
				case 2: // right
					fullHeight = Math.max(textHeight, drawableHeight);
					fullWidth = textWidth + drawableWidth;
					topInset = 0;
					break;
					
				case 1: // top
					drawableWidth = 0;
					topInset = drawablePadding + drawableHeight + drawableEdgePadding;
					fullHeight = textHeight + topInset;
					fullWidth = Math.max(textWidth, this.drawableWidth);
					break;
					
				default:
					throw new AssertionError(drawablePosition);
			}
		} else {
			fullWidth = textWidth;
			fullHeight = textHeight;
			topInset = 0;
		}
		// drawableWidth was zeroed for top and centered drawables, so only a side drawable shifts
		// the text.
		textStartOffset = drawableWidth;
		drawableTopInset = topInset;
		
		int width;
		if(widthMode == MeasureSpec.EXACTLY) {
			width = maxWidth;
		} else {
			// For a non-exact spec, content plus padding is capped at the spec size, which was
			// already raised to minWidth.
			width = fullWidth + paddingLeft + paddingRight;
			if(width > maxWidth) {
				width = maxWidth;
			}
		}

		int height;
		if(heightMode == MeasureSpec.EXACTLY) {
			height = maxHeight;
		} else {
			// Zero height is allowed only when the text block is empty and zeroHeightIfEmpty is
			// set; the minimum height below still applies.
			if(fullHeight == 0 && zeroHeightIfEmpty) {
			 	height = 0;
			} else {
				height = fullHeight + paddingTop + paddingBottom;
			}
		}

		// Minimums are applied last, and the result is cached for the fast path.
		this.measuredWidth = Math.max(width, minWidth);
		this.measuredHeight = Math.max(height, minHeight);
		
		setMeasuredDimension(measuredWidth, measuredHeight);
		
		// Places the lines for the final size, which may be wider than the text when the spec is
		// exact.
		layoutLines(measuredWidth, measuredHeight);
	}

	@Override
	protected void
	onSizeChanged(int w, int h, int oldw, int oldh) {
		// onDraw uses the flag to resize the transition background; a centered drawable is
		// re-placed at once.
		sizeChanged = true;
		updateDrawableBounds();
	}
	
	private void
	updateDrawableBounds() {
		final Drawable d = this.drawable;
		if(drawablePosition != -1 || d == null) {
			return;
		}
		
		boundsUpdating = true;
			final Rect drawingRect = DrawableUtils.drawingRect;
			final Rect boundsRect = DrawableUtils.boundsRect;
	  	
			getDrawingRect(drawingRect);
			drawingRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			Gravity.apply(gravity, drawableWidth, drawableHeight, drawingRect, 0, 0, boundsRect);
			d.setBounds(boundsRect);

			final Drawable overlay = overlayDrawable;
			if(overlay != null) overlay.setBounds(boundsRect);
		boundsUpdating = false;
	}
	
	@Override
	protected void
	onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Invalidates once after a fresh measure; an earlier onDraw clears the flag instead.
		if(invalidateOnLayout) {
			invalidate();
			invalidateOnLayout = false;
		}
		
		if(changed) {
			updateDrawableSize();
		}
	}

	private void
	updateDrawableSize() {
		final Drawable d = drawable;
		if(d == null) return;
		
		int w = configuredDrawableWidth;
		if(w == -1) {
			w = drawableWidth = d.getIntrinsicWidth();
		} else {
			drawableWidth = w;
		}
		
		int h = configuredDrawableHeight;
		if(h == -1) {
			h = drawableHeight = d.getIntrinsicHeight();
		} else {
			drawableHeight = h;
		}
		
		if(drawablePosition != -1) {
			boundsUpdating = true;
				d.setBounds(0, 0, w, h);
				final Drawable overlay = overlayDrawable;
				if(overlay != null) overlay.setBounds(d.getBounds());
			boundsUpdating = false;
		}
	}
	
	private void
	layoutLines(final int layoutWidth, final int layoutHeight) {
		if(layoutWidth <= 0 || layoutHeight <= 0) return;

		final int gravity = (this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
		if(gravity != Gravity.LEFT) {
			final int lineCount = this.lineCount;
			// Row width available to text. It uses the final layout width, so exact specs wider
			// than the text still center correctly.
			final float lineWidth = layoutWidth - getPaddingRight()- getPaddingLeft() - textStartOffset;
			final LayoutLine[] lines = this.lines; 
			
			if(lines != null) {
				if(gravity == Gravity.CENTER_HORIZONTAL) {
					for(int li = 0; li < lineCount; li++) {
						final LayoutLine line = lines[li];
						// Example: a row of 200 and a line of 120 give left 40 and right 160.
						line.left = (lineWidth - line.lineWidth) / 2;
						line.right = line.left + line.lineWidth;
						
						if(line.ellipsized) {
							// The ellipsis is the last thing on the line, so it sits one ellipsis
							// width in from the right edge, never below 0.
							line.ellipsisLeft = line.right - ellipsisWidth;
							if(line.ellipsisLeft < 0) line.ellipsisLeft = 0;
						}
					}
				} else if(gravity == Gravity.RIGHT) {
					for(int li = 0; li < lineCount; li++) {
						final LayoutLine line = lines[li];
						line.left = lineWidth - line.lineWidth;
						line.right = lineWidth;

						if(line.ellipsized) {
							line.ellipsisLeft = line.right - ellipsisWidth;
							if(line.ellipsisLeft < 0) line.ellipsisLeft = 0;
						}
					}
				}
			}
		}
				
		// Adjust for the vertical gravity so that the text is properly positioned within the box.
		final int vGravity = (this.gravity & Gravity.VERTICAL_GRAVITY_MASK);
		
		// A top drawable's inset is taken out, so textTop is relative to the area below it.
		final int boxHeight = layoutHeight - drawableTopInset;
		
		int offset;
		switch (vGravity) {
			case Gravity.BOTTOM:
				offset = boxHeight - textHeight - getPaddingBottom();
				break;
	
			case Gravity.CENTER_VERTICAL: {
				final int paddingTop = getPaddingTop();
				// Example: height 100, paddings 10 and 10, text height 30 give (100 − 20 − 30) / 2
				// + 10 = 35.
				offset = (boxHeight - paddingTop - getPaddingBottom() - textHeight) / 2 + paddingTop;
			} break;
			
			default:
				offset = getPaddingTop();
				break;
		}		
		
		textTop = offset;
	}
	
	@Override
	protected void
	onDraw(Canvas canvas) {
		// A draw is already happening, so the pending invalidate from onLayout is no longer
		// needed.
		invalidateOnLayout = false;
				
		final LayoutLine[] lines = this.lines;
		if(lines == null) {
			return;
		}
		
		final int lineCount = this.lineCount;
		if(lineCount == 0) {
			return;
		}
		
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		
		final int height = getHeight();
		final int width = getWidth();

		canvas.save();

		final TextStyle currentStyle = this.currentStyle;
		final Drawable lineBackground = this.lineBackground;

		// Background
		int bgAlpha = 255;
		int lineAlpha = 0;
		if(currentStyle != null) {
			// Example: progress 0.3 gives lineAlpha 77 and bgAlpha 178; new content fades in by
			// lineAlpha while old content fades out by bgAlpha.
			lineAlpha = (int)(255f * transitionProgress + 0.5f);
			bgAlpha = 255 - lineAlpha;
			
			final Drawable transitionBG = transitionBackground;
			final Drawable bg = backgroundDrawable;
			// The background is not changing, so the old one is made fully opaque again.
			if(transitionBG == emptyDrawable) {
				if(bg != null && bg.getAlpha() != 255) {
					// boundsUpdating stops the alpha change's invalidate callback from scheduling
					// another frame.
					boundsUpdating = true;
						bg.setAlpha(255);
					boundsUpdating = false;
				}
			} else {
				if(transitionBG != null) {
					boundsUpdating = true;
						transitionBG.setAlpha(lineAlpha);
						// The new background was sized in applySceneParams; after a resize it is
						// refitted once to the whole view.
						if(sizeChanged) {
							sizeChanged = false;
							transitionBG.setBounds(0, 0, width, height);
						}
					boundsUpdating = false;
					transitionBG.draw(canvas);
				}
				
				// fade out old 
				if(bg != null) {
					boundsUpdating = true;
						bg.setAlpha(bgAlpha);
					boundsUpdating = false;
				}
			}
		}
		
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		int dX;
		int dY;
		
		final Drawable drawable = this.drawable;
		
		// The canvas is moved to the drawable's top-left so its origin-based bounds land in place.
		// dX and dY then move from there to the text origin, which lies before the padding.
		if(drawable != null) {
			switch(drawablePosition) {
				case -1:
					dX = 0;
					dY = textTop - paddingTop;
					break;
					
				case 0: { // left
					// Vertically centered in the whole view height. Example: height 48 and
					// drawable 24 give 12.
					final int drawableTop = (height - drawableHeight) / 2;
					canvas.translate(drawableEdgePadding, drawableTop);
					
					// After both translations the text origin sits at x textStartOffset, past the
					// drawable and both paddings.
					dX = textStartOffset - drawableEdgePadding;
					dY = textTop - drawableTop - paddingTop;
					break;
				}
					
				case 1: { // top
					final int drawableLeft = (width - drawableWidth) / 2;
					canvas.translate(drawableLeft, drawableEdgePadding);

					dX = -drawableLeft;
					// Text starts below the drawable and its gap; dX undoes the horizontal
					// centering.
					dY = drawableHeight + drawablePadding + textTop - paddingTop;
					break;
				}
					
				case 2: { // right
					final int drawableTop = (height - drawableHeight) / 2;
					final int drawableLeft = width - drawableWidth - drawableEdgePadding;
					canvas.translate(drawableLeft, drawableTop);
					
					// dX undoes the translation, so the text starts at x 0; the text row was
					// already narrowed by the drawable's width.
					dX = -drawableLeft;
					dY = textTop - drawableTop - paddingTop;
					break;
				}
					
				default:
					throw new AssertionError();
			}

			if(currentStyle != null) {
				final Drawable overlay = overlayDrawable;
				if(overlay != null) {
					boundsUpdating = true;
						// The overlay is drawn first at lineAlpha, and the old drawable is drawn
						// over it at bgAlpha.
						overlay.setAlpha(lineAlpha);
						drawable.setAlpha(bgAlpha);	
					boundsUpdating = false;
					overlay.draw(canvas);
				}
			}
			drawable.draw(canvas);
		} else {
			dX = 0;
			dY = textTop - paddingTop;
		}
	
		canvas.translate(dX, dY);

		final int hPaddingWidth = paddingLeft + paddingRight;
		final int vPaddingHeight = paddingBottom + paddingTop;
		
		boundsUpdating = true;
		if(currentStyle != null) {
			final Drawable lineBackgroundNew = currentStyle.lineBackground;
			// The same ConstantState means the line background is not changing, so the old one is
			// drawn fully opaque.
			if(currentStyle.lineBackgroundState == this.lineBackgroundState) {
				// same line background, draw the old one fully opaque
				bgAlpha = 255;
			} else if(lineBackgroundNew != null) {
				// draw lines with new
				lineBackgroundNew.setAlpha(lineAlpha);
				for(int li = 0; li < lineCount; li++) {
					final LayoutLine line = lines[li];
					if(line.length > 0 || line.ellipsized) {
						drawLineBackground(canvas, line, lineBackgroundNew, hPaddingWidth, vPaddingHeight);
					}
				}
			}
			
			// The old line background fades out by bgAlpha, or stays opaque when it is not
			// changing.
			if(lineBackground != null) {
				lineBackground.setAlpha(bgAlpha);
			}
		}
		
		if(lineBackground != null) {
			for(int li = 0; li < lineCount; li++) {
				final LayoutLine line = lines[li];
				// Lines with neither text nor an ellipsis get no background.
				if(line.length > 0 || line.ellipsized) {
					drawLineBackground(canvas, line, lineBackground, hPaddingWidth, vPaddingHeight);
				}
			}
		}
		
		// Text
		final CharArrayBuffer textBuffer = this.textBuffer;
		if(textBuffer != null && textBuffer.sizeCopied > 0) {
			final Paint textPaint = this.textPaint;

			if(currentStyle != null && currentStyle.textColor != null) {
				final int from = originalTextColor;
				final int to = targetTextColor;
				if(from != to) {
					final int fromR = (from >>> 16) & 0xff;
					final int fromG = (from >>> 8) & 0xff;
					final int fromB = from & 0xff;
					final int fromA = (from >>> 24) & 0xff;
					
					final int toR = (to >>> 16) & 0xff;
					final int toG = (to >>> 8) & 0xff;
					final int toB = to & 0xff;
					final int toA = (to >>> 24) & 0xff;
					
					// Each channel is interpolated by lineAlpha. Example: black to white at
					// lineAlpha 128 gives 255 × 128 / 255 = 128 per channel, so 0xFF808080.
					final int r = fromR + ((toR - fromR) * lineAlpha / 0xff);
					final int g = fromG + ((toG - fromG) * lineAlpha / 0xff);
					final int b = fromB + ((toB - fromB) * lineAlpha / 0xff);
					final int a = fromA + ((toA - fromA) * lineAlpha / 0xff);
					
					textPaint.setColor((a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff);
				}
			}

			// Line coordinates are relative to the padded content box.
			canvas.translate(paddingLeft, paddingTop);
			for(int li = 0; li < lineCount; li++) {
				final LayoutLine line = lines[li];
				if(line.length > 0) {
					canvas.drawText(textBuffer.data, line.start, line.length, line.left, line.baseline, textPaint);
				}
				if(line.ellipsized) {
					// The ellipsis is drawn on its own at ellipsisLeft, after the shortened text.
					canvas.drawText("\u2026", 0, 1, line.ellipsisLeft, line.baseline, textPaint);
				}
			}
		}
		
		canvas.restore();

		// Cleared only after drawing, so setAlpha and setBounds calls on the line backgrounds in
		// the loops cause no extra invalidations.
		boundsUpdating = false;
	}



	@SuppressWarnings("null")
	private static void
	drawLineBackground(@NonNull Canvas canvas, final LayoutLine line, @NonNull Drawable lineBackground, int hPaddingWidth, int vPaddingHeight) {
		lineBackground.setBounds((int)(line.left + 0.5f), (int)(line.top + 0.5f), (int)(line.right + 0.5f) + hPaddingWidth, (int)(line.bottom + 0.5f) + vPaddingHeight);
		lineBackground.draw(canvas);
	}
	
	
	private boolean
	updateTextColor() {
		boolean changed = false;
		if(textColorList != null) {
			final int c = textColorList.getColorForState(getDrawableState(), 0);
			
			if(c != currentTextColor) {
				currentTextColor = c;
				textPaint.setColor(currentTextColor);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Skips invalidation while the view itself updates drawable bounds, alpha or state.
	 */
	@Override
	public void
	invalidateDrawable(Drawable who) {
		if(!boundsUpdating) {
			super.invalidateDrawable(who);
		}
	}

	@Override
	protected void
	onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		// The drawables count as visible only when the changed view, which may be an ancestor, and
		// this view are both visible.
		final boolean visible = visibility == View.VISIBLE && getVisibility() == View.VISIBLE;
		final Drawable d = drawable; 
		if(d != null) d.setVisible(visible, false);
		
		final Drawable overlay = overlayDrawable;
		if(overlay != null) overlayDrawable.setVisible(visible, false);
		
		final Drawable finalBackground = transitionBackground;
		if(finalBackground != null) finalBackground.setVisible(visible, false);
	}

	
	@Override
	protected boolean
	verifyDrawable(Drawable who) {
		// Accepting these drawables lets their invalidate and schedule callbacks reach this view;
		// the sentinel is never one of them.
		return who != emptyDrawable && (who == drawable || who == overlayDrawable || who == transitionBackground) || super.verifyDrawable(who);
	}
	
	@Override
	protected void
	drawableStateChanged() {
		super.drawableStateChanged();
		
		final ColorStateList textColorList = this.textColorList;
		// Only a stateful list can change with the state; the view is redrawn only if the resolved
		// color changed.
		if(textColorList != null && textColorList.isStateful()) {
			if(updateTextColor()) {
				invalidate();
			}
		}
		
		final Drawable d = drawable;
		if(d != null && d.isStateful()) {
			d.setState(getDrawableState());
		}
		
		final Drawable transitionBg = transitionBackground;
		if(transitionBg != null && transitionBg.isStateful()) {
			transitionBg.setState(getDrawableState());
		}
		
		final Drawable o = overlayDrawable;
		if(o != null && o.isStateful()) {
			o.setState(getDrawableState());
		}
		
	}
	
	@Override
	public final void
	readSceneAttributes(SceneParams.CapturedSceneParams sceneParams, AttributeSet attrs, SceneParams.CapturedSceneParams baseParams) {
		final Context context = getContext();
			
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.B, 0, 0);

		// Initialize default view style
		TextStyle viewStyle = (TextStyle)sceneParams.selfRef.perViewParams;
		if(viewStyle == null) {
			viewStyle = new TextStyle();
			viewStyle.lineBackground = lineBackground;
			viewStyle.lineBackgroundState = lineBackgroundState;

			viewStyle.textColor = textColorList;
			viewStyle.maxLines = maxLines;
			viewStyle.background = backgroundDrawable;
			viewStyle.drawableTint = drawableTint;
			viewStyle.drawable = drawable;
			viewStyle.drawableStateHash = drawableStateHash;
			sceneParams.selfRef.perViewParams = viewStyle;
		}
		 
		final TextStyle style = new TextStyle();
		
		// The new style starts from baseParams' style, and attributes given here override it.
		if(baseParams != null) {
			final TextStyle baseStyle = (TextStyle)baseParams.perViewParams;
			if(baseStyle != null) {
				style.lineBackground = baseStyle.lineBackground;
				style.lineBackgroundState = baseStyle.lineBackgroundState;
				style.textColor = baseStyle.textColor;
				style.maxLines = baseStyle.maxLines;
				style.background = baseStyle.background;
				
				style.drawableTint = baseStyle.drawableTint;
				style.drawable = baseStyle.drawable;
				style.drawableStateHash = baseStyle.drawableStateHash;
			}
		}
		
		sceneParams.perViewParams = style;
		
		if(a.hasValue(R.styleable.H)) {
			style.lineBackground = a.getDrawable(R.styleable.H);
			if(style.lineBackground != null) {
				style.lineBackgroundState = style.lineBackground.getConstantState();
			}
		}
		
		if(a.hasValue(R.styleable.F)) {
			style.textColor = a.getColorStateList(R.styleable.F);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				style.textColor = a.getColorStateList(R.styleable.F);	
			} else {
				style.textColor = ColorStateListCompat.getColorStateList(context, a, R.styleable.F);
			}
		}
		
		style.maxLines = a.getInteger(R.styleable.E, style.maxLines);

		final int backgroundType = a.getType(R.styleable.C);
		// The background attribute can hold an integer 0, meaning remove; any other typed value is
		// loaded as a drawable. An attribute set explicitly to empty (API 22 and up) also removes
		// it. Otherwise the base value is kept, or the sentinel when there is none, meaning no
		// change.
		if(backgroundType >= TypedValue.TYPE_FIRST_INT && backgroundType <= TypedValue.TYPE_LAST_INT && a.getInteger(R.styleable.C, 0) == 0) {
			style.background = null;
		} else if(backgroundType != TypedValue.TYPE_NULL){
			style.background = a.getDrawable(R.styleable.C);
		} else if(Build.VERSION_CODES.LOLLIPOP_MR1 <= Build.VERSION.SDK_INT && a.hasValueOrEmpty(R.styleable.C)) {
			style.background = null;
		} else if(style.background == null) {
			style.background = emptyDrawable;
		}
		
		final int drawableType = a.getType(R.styleable.D);
		// Same three-way rule as the background, and a loaded drawable also records its state
		// hash.
		if(drawableType >= TypedValue.TYPE_FIRST_INT && drawableType <= TypedValue.TYPE_LAST_INT && a.getInteger(R.styleable.D, 0) == 0) {
			style.drawable = null;
		} else if(drawableType != TypedValue.TYPE_NULL){
			style.drawable = a.getDrawable(R.styleable.D);
			if(style.drawable != null) {
				final Drawable.ConstantState state = style.drawable.getConstantState();
				style.drawableStateHash = state != null ? state.hashCode() : 0;
			}
		} else if(Build.VERSION_CODES.LOLLIPOP_MR1 <= Build.VERSION.SDK_INT && a.hasValueOrEmpty(R.styleable.D)) {
			style.drawable = null;	
		} else if(style.drawable == null) {
			style.drawable = emptyDrawable;
		}
		
		if(a.hasValue(R.styleable.G)) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				style.drawableTint = a.getColorStateList(R.styleable.G);	
			} else {
				style.drawableTint = ColorStateListCompat.getColorStateList(context, a, R.styleable.G);
			}
		}
		
		a.recycle();
	}

	/**
	 * Scene style values. A null drawable means remove, emptyDrawable means unchanged, and a
	 * maxLines of -1 means keep the current count.
	 */
	final static class TextStyle {
		@Nullable public Drawable lineBackground;
		@Nullable public Drawable.ConstantState lineBackgroundState;

		@Nullable public ColorStateList textColor;
		public int maxLines = -1;
		
		@Nullable public Drawable background;
		
		@Nullable public ColorStateList drawableTint;
		@Nullable public Drawable drawable;
		public int drawableStateHash;
		
		@SuppressWarnings("null")
		@Override
		public final String
		toString() {
			return super.toString() 
					+ " lineBackground=" + lineBackground
					+ " textColor=" + textColor
					+ " drawableTint=" + drawableTint
					+ " maxLines=" + maxLines
					+ " background=" + background
					+ " drawable=" + drawable
					;
		}
	}

	/**
	 * One laid-out line. start and length index into the text buffer, and the coordinates are
	 * relative to the padded content box. lineWidth is the content width and does not change with
	 * gravity, while left and right are its placed edges.
	 */
	public static final class LayoutLine {
		float left;
		float top;
		float right;
		float bottom;
		int start;

		int length;
		float baseline;

		float lineWidth;
		
		boolean ellipsized;
		float ellipsisLeft;
		
		protected LayoutLine() {
		}	
		
		@Override
		public final String
		toString() {
			return "LayoutLine@" + hashCode() 
				+ " l=" + left 
				+ " t=" + top 
				+ " r=" + right 
				+ " b=" + bottom 
				+ " w=" + (right - left) 
				+ " h=" + (bottom - top) 
				+ " baseline=" + baseline 
				+ " start=" + start 
				+ " len=" + length 
				+ " lineWidth=" + lineWidth 
				+ " ellipsis=" + ellipsized 
				+ " ellipsisLeft=" + ellipsisLeft
				;
		}
	}

	@Override
	public void
	drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		
		final Drawable d = drawable;
		if(d != null) {
			// The hotspot is forwarded to the main drawable only.
			d.setHotspot(x, y);
		}
	}
	
	@Override
	public void
	jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		
		final Drawable d = drawable;
		if(d != null) {
			DrawableUtils.jumpToCurrentState(d);
		}
		
		Drawable overlay = overlayDrawable;
		if(overlay != null) DrawableUtils.jumpToCurrentState(overlay);
		
		overlay = transitionBackground;
		if(overlay != null && overlay != emptyDrawable) DrawableUtils.jumpToCurrentState(overlay);
	}
	
	@Override
	public void
	setEnabled(boolean enabled) {
		// Clearing the pressed state on disable keeps a disabled view from staying pressed.
		if (!enabled) {
			setPressed(false);
		}

		AlphaAnimator animator = alphaAnimator;
		final float alphaTarget = enabled ? 1f : disabledAlpha;
		final float currentAlpha = alphaScale;
		
		// While shown, alphaScale is animated from its current value; for example, disabling goes
		// from 1 to 0.7 with a delta of −0.3, which is 0.85 halfway. A hidden view changes at
		// once.
		if(currentAlpha != alphaTarget) {
			if(isShown()) {
				if(animator == null) {
					alphaAnimator = animator = new AlphaAnimator();
				} else {
					animator.stop();
				}
			
				animator.alphaTarget = alphaTarget;
				animator.alphaStart = currentAlpha;
				animator.alphaDelta = alphaTarget - currentAlpha;
				
				animator.start();
			} else {
				alphaScale = alphaTarget;
				// Before the constructor has an alpha, the default 1 is recorded and applied there.
				setAlpha(alphaInitialized ? alpha : 1f);
			}
		} else {
			// The target is already reached, so any running animation is stopped where it is.
			if(animator != null) animator.stop();
		}
		
		super.setEnabled(enabled);
	}

	@Override
	public float
	getAlpha() {
		// Returns the caller's value without the disabled dimming.
		return alpha;
	}

	@Override
	public void
	setAlpha(float alpha) {
		this.alpha = DrawableUtils.clamp(alpha);
		
		if(alphaInitialized) {
			// Applies the value multiplied by the enabled or disabled factor; the very first call
			// only records it.
			super.setAlpha(alphaScale * alpha);
		} else {
			alphaInitialized = true;
		}
	}

	@Override
	public final void
	applySceneParams(SceneParams.CapturedSceneParams sceneParams, boolean deferred) {
		final TextStyle newStyle = (TextStyle)sceneParams.perViewParams;
		if(newStyle != null) {
			boundsUpdating = true;
			currentStyle = newStyle;
			
			final int[] state = getDrawableState();
			
			// A deferred call keeps the colors captured earlier.
			if(!deferred && newStyle.textColor != null) {
				originalTextColor = textPaint.getColor();
				targetTextColor = newStyle.textColor.getColorForState(getDrawableState(), 0);
			}
			
			// Both line backgrounds are mutated so their alpha fades do not reach other users of
			// the same drawable.
			if(lineBackground != null) lineBackground.mutate();
			if(newStyle.lineBackground != null) newStyle.lineBackground.mutate();
			
			final Drawable transitionTo;
			final Drawable runningBackground = backgroundDrawable;
			final Drawable newBackground = newStyle.background;

			// The background transitions only when the style sets one that differs by identity and
			// has a different or missing ConstantState; otherwise the sentinel marks it as
			// unchanged.
			if(newBackground != emptyDrawable && newBackground != runningBackground 
					&& (newBackground == null || runningBackground == null || newBackground.getConstantState() != runningBackground.getConstantState())) {
				transitionTo = newBackground;
				transitionBackground = transitionTo;
				
				if(transitionTo != null) {
					transitionTo.mutate();
					transitionTo.setState(state);
					DrawableUtils.jumpToCurrentState(transitionTo);
					transitionTo.setCallback(this);
					transitionTo.setBounds(0, 0, getWidth(), getHeight());
				}
			} else {
				transitionTo = emptyDrawable;
				transitionBackground = transitionTo;
			}
			
			if(runningBackground != null) {
				// The running background starts the fade fully opaque.
				if(runningBackground.getAlpha() != 255) {
					runningBackground.mutate().setAlpha(255);
				} else if(transitionTo != DrawableUtils.NO_DRAWABLE) {
					runningBackground.mutate();
				}
			}

			final Drawable drawable = this.drawable;
			
			Drawable overlay = overlayDrawable;
			
			// An overlay left from a previous transition is detached and not reused.
			if(overlay != null) {
				overlay.setCallback(null);
				overlay = null;
			}

			final Drawable newDrawable = newStyle.drawable;
			
			if(drawable != null) {
				if(newDrawable != DrawableUtils.NO_DRAWABLE && newDrawable != null) {
					final ColorStateList tint;
					if(newStyle.drawableTint != null) {
						tint = newStyle.drawableTint;
					} else {
						tint = drawableTint;
					}
					
					// No overlay is needed when both the tint and the drawable hash match the
					// current ones.
					if(tint != drawableTint || drawableStateHash != newStyle.drawableStateHash) {
						int newStyleDrawableStateHash;
						if(tint != null) {
							if(deferred) {
								newDrawable.mutate();
								overlay = newDrawable;
							} else if(newDrawable == drawable) {
								// Tinting the running drawable itself would change it too, so a
								// fresh copy is made from its constant state.
								overlay = newDrawable.getConstantState().newDrawable(getResources()).mutate();
							} else {
								overlay = newDrawable;
							}
							overlay.setTintList(tint);
							
							// tinted overlay always gets its state applied
							newStyleDrawableStateHash = -1;
						} else {
							newStyleDrawableStateHash = newStyle.drawableStateHash;
							overlay = newDrawable;
						}
						
						// Gets the current state at once, the running drawable's bounds, and this
						// view as its callback, so it draws in place and can invalidate.
						if(newStyleDrawableStateHash != drawableStateHash) {
							overlay.setState(state);
							DrawableUtils.jumpToCurrentState(overlay);
							overlay.setBounds(drawable.getBounds());
							overlay.setCallback(this);
							
							drawable.mutate();
						} else {
							overlay = null;
						}
					} else {
						overlay = null;
					}
				} else if(newStyle.drawableTint != null && newStyle.drawableTint != drawableTint) {
					if(deferred) {
						overlay = drawable.mutate();
					} else {
						overlay = drawable.getConstantState().newDrawable(getResources()).mutate();
						drawable.mutate();
					}
				
					overlay.setBounds(drawable.getBounds());
					overlay.setTintList(newStyle.drawableTint);
					overlay.setState(state);
					DrawableUtils.jumpToCurrentState(overlay);
					overlay.setCallback(this);
				}
			}
			
			overlayDrawable = overlay;
			transitionProgress = 0;
			
			// maxLines changes immediately, and setSceneApplied(false) puts back the saved value.
			savedMaxLines = maxLines;
			if(newStyle.maxLines != -1) {
				maxLines = newStyle.maxLines;
			}
			boundsUpdating = false;
		}
	}


	@Override
	public final void
	setSceneProgress(float progress) {
		final TextStyle newStyle = this.currentStyle;
		if(newStyle != null) {
			// Progress is clamped to the range 0 to 1; it has no effect without a pending style.
			progress = progress > 1f ? 1f : (progress < 0f ? 0f : progress);
			
			this.transitionProgress = progress;
			
			invalidate();
		}
	}

	@Override
	public final void
	setSceneApplied(boolean apply) {
		final TextStyle targetStyle = this.currentStyle;
		
		if(targetStyle == null) {
			return;
		}
		
		boundsUpdating = true;
		
		Drawable overlay = overlayDrawable;
		final Drawable runningDrawable = drawable;
			
		final Drawable oldFinalBackground = transitionBackground;

		if(apply) {
			final Drawable lineBackgroundNew = targetStyle.lineBackground;
			lineBackground = lineBackgroundNew;
			lineBackgroundState = targetStyle.lineBackgroundState;
			
			if(lineBackgroundNew != null) {
				lineBackgroundNew.setAlpha(255); // background is animated by alpha
			}
			
			if(targetStyle.textColor != null) {
				textColorList = targetStyle.textColor;
				
				updateTextColor();
			}
	
			if(runningDrawable != null) {
				// The overlay replaces the drawable only when it is a separate object; a deferred
				// tint that changed the drawable itself just keeps it.
				if(overlay != null && overlay != DrawableUtils.NO_DRAWABLE && overlay != runningDrawable) {
					runningDrawable.setCallback(null);
					overlay.setAlpha(255);
					drawable = overlay;

					drawableStateHash = targetStyle.drawableStateHash;
				} else {
					overlay = runningDrawable;
				}
				
				overlay.setAlpha(255); // drawable or overlay is animated by alpha
			}
			
			drawableTint = targetStyle.drawableTint;
			// The sentinel means the background does not change.
			if(oldFinalBackground != emptyDrawable) {
				inBackgroundUpdate = true;
					final int paddingLeft = getPaddingLeft();
					final int paddingTop = getPaddingTop();
					final int paddingBottom = getPaddingBottom();
					final int paddingRight = getPaddingRight();
					// Setting a background can change the padding, so the old values are captured
					// first; inBackgroundUpdate drops the requestLayout calls during the swap.
					super.setBackground(oldFinalBackground);
					backgroundDrawable = oldFinalBackground;
					// restore paddings possibly changed by the new background
					this.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				inBackgroundUpdate = false;
				
				if(oldFinalBackground != null && oldFinalBackground.getAlpha() != 255) oldFinalBackground.setAlpha(255);
			}
		} else {
			// Reverting puts back maxLines and full alpha on everything that was faded, and
			// restores the paint color to the last resolved one.
			maxLines = savedMaxLines;
			
			if(overlay != null && overlay != runningDrawable) overlay.setCallback(null);
			if(backgroundDrawable != null) {
				backgroundDrawable.setAlpha(255);
			}
			if(runningDrawable != null) {
				runningDrawable.setAlpha(255);	
			}
			if(lineBackground != null) {
				lineBackground.setAlpha(255);
			}
			
			if(oldFinalBackground != null && oldFinalBackground != emptyDrawable) {
				oldFinalBackground.setCallback(null);
			}
			textPaint.setColor(currentTextColor);
		}
		
		boundsUpdating = false;
		
		// Cleared on both paths, so a later draw runs without any scene blending.
		overlayDrawable = null;
		transitionBackground = null;
		
		currentStyle = null;
	}
	
	/**
	 * Fades alphaScale linearly from alphaStart by alphaDelta and reapplies the caller's alpha at
	 * each step.
	 */
	public final class AlphaAnimator extends AnimatorBase {
		public double alphaDelta;
		public double alphaStart;
		public float alphaTarget;
		
		protected AlphaAnimator() {
		}
		
		@Override
		protected final void applyProgress(double progress) {
			FastTextView.this.alphaScale = (float)(alphaStart + (alphaDelta * progress));
			
			FastTextView.this.setAlpha(FastTextView.this.alpha);
		}
		
		@Override
		protected final void onAnimationEnd(boolean cancelled) {
			super.onAnimationEnd(cancelled);
			// Whatever cancelled is, the end sets alphaScale exactly to the target.
			FastTextView.this.alphaScale = alphaTarget;
			FastTextView.this.setAlpha(FastTextView.this.alpha);
		}
	}
}
