/*
 * Measures and places child views in a single measure pass. onMeasure computes each child's final
 * left, top, right and bottom into its FlexLayoutParams, and onLayout only applies those stored
 * rectangles. Children flagged to flex along a row or column are kept in a list by onViewAdded and
 * onViewRemoved. They are measured, weighted and stacked first. Every other child is then placed
 * by sibling anchors, parent bounds, window insets, fractional biases or gravity, and anchors not
 * yet placed are laid out first. A pass counter, raised by requestLayout and forceLayout and
 * stamped on each child's params, marks finished children and lets onMeasure reuse its last
 * result, while cursor and bound fields carry placement state from child to child.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.InterceptTouch;
import unnamed.Overlay;
import unnamed.ScrollHelper;
import unnamed.ScrollListener;
import unnamed.ScrollRanges;

/**
 * Every child must carry FlexLayoutParams: checkLayoutParams rejects any other type, and the
 * measuring code casts each child's params without checking.
 */
public class FastLayout extends ViewGroup implements ScrollRanges.Provider, InterceptTouch.Host {

	/**
	 * An anchor id equal to LayoutParams.WRAP_CONTENT on any side resolves to the system window
	 * insets only when the layout itself implements this interface and getInsets returns non-null.
	 * Otherwise that side falls back to the layout cursor or bound.
	 */
	public interface InsetsProvider {
		@Nullable
		WindowInsets getInsets();
	}

	/**
	 * Holds the per-child rules read from XML together with scratch results of measuring. During
	 * flex measuring computedRight and computedBottom hold the measured width and height. After
	 * positioning, all four computed fields hold the rectangle that onLayout applies.
	 */
	public static final class FlexLayoutParams extends MarginLayoutParams {
		/**
		 * These are fractions of the parent's inner size, set only when an anchor attribute holds
		 * a fraction instead of an id. The matching flag bit marks each one active: 1 for
		 * horizontalBias (left), 2 for rightBias, 4 for verticalBias (top) and 8 for bottomBias.
		 */
		public float horizontalBias;
		public float verticalBias;
		public float rightBias;
		public float bottomBias;

		/**
		 * Stays NO_GRAVITY unless XML sets it. An XML value that reads back as -1 becomes
		 * TOP|LEFT.
		 */
		public int gravity = Gravity.NO_GRAVITY;

		/**
		 * NO_ID means that side has no anchor, and a positive value names a sibling. WRAP_CONTENT
		 * selects the window insets. Any other non-positive value places that side at the layout
		 * cursor or inner bound.
		 */
		public int anchorLeftId = View.NO_ID;
		public int anchorTopId = View.NO_ID;
		public int anchorRightId = View.NO_ID;
		public int anchorBottomId = View.NO_ID;
		public int baselineAnchorId = View.NO_ID;
		/**
		 * Unlike the anchors, 0 rather than NO_ID means unset here. A visible sibling with this id
		 * replaces the gravity window with that sibling's computed rectangle.
		 */
		public int alignWithId = 0; // center on a widget

		/**
		 * Caps applied to every width or height spec this layout builds. MAX_VALUE leaves the size
		 * uncapped.
		 */
		public int maxWidth = Integer.MAX_VALUE;
		public int maxHeight = Integer.MAX_VALUE;

		/**
		 * Bit groups in this field: 1/2/4/8 are active biases and 0x10/0x20 are percent sizes.
		 * 0x400/0x800 mean flex along a row/column, 0x1000 means weighted, 0x2000 is set while the
		 * child is GONE, and 0x4000 reverses flex order. 0x8000 gives unspecified wrap-content
		 * specs, and 0x10000–0x80000 align to the anchor's same edge. 0x100000/0x200000 derive one
		 * side from the other, 0x400000 falls back to the cursor when an anchor is GONE, 0x800000
		 * keeps the aspect ratio, and 0x7f000000 move the layout cursor.
		 */
		public int flags;

		public float widthPercent;
		public float heightPercent;

		/**
		 * Multiplies the per-child share of leftover flex space. It is read only when flag 0x1000
		 * is set.
		 */
		protected float flexWeight;
		protected View anchorLeftView;
		protected View anchorTopView;
		protected View anchorRightView;
		protected View anchorBottomView;
		protected View baselineAnchorView;
		protected View alignWithView;
		/**
		 * These hold sizes during flex measuring and edges after positioning, so the meaning
		 * depends on the step of onMeasure that last wrote them.
		 */
		protected int computedLeft;
		protected int computedTop;
		protected int computedRight;
		protected int computedBottom;
		/**
		 * Both are set together from XML, so inverseAspectRatio is always 1 / aspectRatio. Sizes
		 * fed to a child are scaled by the inverse, and positioning scales by aspectRatio.
		 */
		protected float aspectRatio;
		protected float inverseAspectRatio;

		/**
		 * Equals the parent's layoutPass once this child has been placed in the current measure.
		 * That lets onMeasure skip the child and lets anchor recursion stop.
		 */
		protected int layoutPass;

		public FlexLayoutParams(Context context, AttributeSet attrs) {
			// Width and height start at 0 and are overwritten only when the attributes are
			// present.
			super(0, 0);

			// The switch cases below are positions within the styleable array R.styleable.z, read
			// in whatever order getIndex reports them.
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.z, 0, 0);
			int marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;
			// MIN_VALUE marks a start or end margin that was not given, so a real margin of any
			// value can still be told apart.
			int marginStart = Integer.MIN_VALUE, marginEnd = Integer.MIN_VALUE;

			// A non-negative value from the all-sides attribute overrides every individual margin
			// after the loop.
			int margins = -1;

			final int n = a.getIndexCount();
			for(int i = 0; i < n; i++) {
				int attr = a.getIndex(i);

				switch(attr) {
					case 0: {
						gravity = a.getInt(attr, -1);
						if(gravity == -1) {
							gravity = Gravity.TOP | Gravity.LEFT;
						}
						break;
					}
					case 1: {
						// getLayoutDimension yields MATCH_PARENT, WRAP_CONTENT or a pixel size. An
						// absent value falls back to 0.
						width = a.getLayoutDimension(attr, 0);
						break;
					}
					case 2: {
						height = a.getLayoutDimension(attr, 0);
						break;
					}
					case 3: {
						margins = a.getLayoutDimension(attr, -1);
						break;
					}
					case 4: {
						marginLeft = a.getLayoutDimension(attr, 0);
						break;
					}
					case 5: {
						marginTop = a.getLayoutDimension(attr, 0);
						break;
					}
					case 6: {
						marginRight = a.getLayoutDimension(attr, 0);
						break;
					}
					case 7: {
						marginBottom = a.getLayoutDimension(attr, 0);
						break;
					}
					case 8: {
						marginStart = a.getLayoutDimension(attr, Integer.MIN_VALUE);
						break;
					}
					case 9: {
						marginEnd = a.getLayoutDimension(attr, Integer.MIN_VALUE);
						break;
					}
					case 10: {
						// With base 1 the fraction comes back unscaled, so 50% gives 0.5. Flag
						// 0x10 then makes resolveChildWidthSpec size the child from this value.
						widthPercent = a.getFraction(attr, 1, 1, -1);
						flags |= 0x10;
						break;
					}
					case 11: {
						heightPercent = a.getFraction(attr, 1, 1, -1);
						flags |= 0x20;
						break;
					}
					case 12: {
						maxWidth = a.getDimensionPixelSize(attr, Integer.MAX_VALUE);
						break;
					}
					case 13: {
						maxHeight = a.getDimensionPixelSize(attr, Integer.MAX_VALUE);
						break;
					}
					case 14: {
						// Only bits 0x100000 and 0x200000 of the XML integer are kept. They are
						// OR'd in so that bits set by earlier attributes survive.
						flags = a.getInteger(attr, 0) & 0x300000 | flags;
						break;
					}
					case 15: {
						// The 0xc00 bits decide flex-list membership in onViewAdded, so they must
						// already be set when the child is added.
						flags = a.getInteger(attr, 0) & 0xc00 | flags;
						break;
					}
					case 16: {
						flexWeight = a.getFloat(attr, 0);
						flags |= 0x1000;
						break;
					}
					case 17: {
						// The attribute's presence alone sets the reverse-order bit, and its value
						// is never read.
						flags |= 0x4000;
						break;
					}
					case 18: {
						// readAnchorAttr returns NO_ID for a fraction, so the bias path is taken
						// instead of an anchor.
						anchorLeftId = readAnchorAttr(a, attr, 1);
						break;
					}
					case 19: {
						anchorTopId = readAnchorAttr(a, attr, 4);
						break;
					}
					case 20: {
						anchorRightId = readAnchorAttr(a, attr, 2);
						break;
					}
					case 21: {
						anchorBottomId = readAnchorAttr(a, attr, 8);
						break;
					}
					case 22: {
						// These write the same id fields as the plain anchors, but their flag
						// aligns to the anchor's matching edge, for example right to right instead
						// of right to left. Whichever attribute comes later wins the id.
						if((anchorRightId = a.getResourceId(attr, -1)) != -1) {
							flags |= 0x20000;
						}
						break;
					}
					case 23: {
						if((anchorBottomId = a.getResourceId(attr, -1)) != -1) {
							flags |= 0x80000;
						}
						break;
					}
					case 24: {
						if((anchorLeftId = a.getResourceId(attr, -1)) != -1) {
							flags |= 0x10000;
						}
						break;
					}
					case 25: {
						if((anchorTopId = a.getResourceId(attr, -1)) != -1) {
							flags |= 0x40000;
						}
						break;
					}
					case 26: {
						alignWithId = a.getResourceId(attr, 0);
						break;
					}
					case 27: {
						// Only the 0x7f000000 bits are kept. They steer the layout cursor and
						// bounds after the child is placed.
						flags = a.getInteger(attr, 0) & 0x7f000000 | flags;
						break;
					}
					case 28: {
						baselineAnchorId = a.getResourceId(attr, -1);
						break;
					}
					case 29: {
						if(a.getBoolean(attr, false)) {
							flags |= 0x400000;
						}
						break;
					}
					case 30: {
						aspectRatio = a.getFloat(attr, 1);
						// The reciprocal is cached so that measuring multiplies instead of
						// dividing for each child.
						inverseAspectRatio = 1 / aspectRatio;
						flags |= 0x800000;
						break;
					}
					case 31: {
						if(a.getBoolean(attr, false)) {
							flags |= 0x8000;
						}
						break;
					}
					default:
						break;
				}
			}
			// The TypedArray is recycled before the margins are applied. Every value has been
			// copied into locals by this point.
			a.recycle();

			// Precedence is the all-sides margin, then start/end together with explicit sides,
			// then the explicit left/top/right/bottom on their own.
			if(margins >= 0) {
				setMargins(margins, margins, margins, margins);
			} else if(marginStart != Integer.MIN_VALUE || marginEnd != Integer.MIN_VALUE) {
				setMarginStart(marginStart);
				setMarginEnd(marginEnd);
				// and use left/top/right/bottom that we read explicitly
				setMargins(marginLeft, marginTop, marginRight, marginBottom);
			} else { // no start/end margins
				leftMargin = marginLeft;
				topMargin = marginTop;
				rightMargin = marginRight;
				bottomMargin = marginBottom;
			}
		}

		/**
		 * MarginLayoutParams(LayoutParams) copies only width and height, so margins and every flex
		 * setting start at their defaults.
		 */
		public FlexLayoutParams(LayoutParams source) {
			super(source);
		}

		@Override
		protected final void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
			// A missing width or height reads as 0 instead of failing.
			width = a.getLayoutDimension(widthAttr, 0);
			height = a.getLayoutDimension(heightAttr, 0);
		}

		// Reads either an anchor view id or a fraction; a fraction sets the matching bias and the anchor flag
		private int readAnchorAttr(final TypedArray a, int attr, int anchor) {
			// A resource reference is tried first. Otherwise a fraction sets a bias: "25%" on the
			// left sets horizontalBias to 0.25 and flag 1, and the method returns -1 (NO_ID). Any
			// other value is read as a plain integer, such as the inset selector.
			int res = a.getResourceId(attr, -1);
			if(res == -1) {
				TypedValue v = a.peekValue(attr);
				if(v != null && v.type == TypedValue.TYPE_FRACTION) {
					float value = TypedValue.complexToFraction(v.data, 1f, 1f);
					switch(anchor) {
						case 1: horizontalBias = value; break;
						case 2: rightBias = value; break;
						case 4: verticalBias = value; break;
						case 8: bottomBias = value; break;
						// The anchor argument must be one of the four single-side bits 1, 2, 4 or
						// 8.
						default: throw new RuntimeException();
					}
					flags |= anchor;
				} else {
					res = a.getInteger(attr, -1);
				}
			}
			return res;
		}

		@Override
		public final String toString() {
			// Debug output showing both the declared rules and the computed rectangle of the most
			// recent measure.
			return super.toString() + " gravity=0x" + Integer.toHexString(gravity) + " attachLeft=" + anchorLeftId + " attachTop=" + anchorTopId
					+ " attachRight=" + anchorRightId + " attachBottom=" + anchorBottomId + " flags=0x" + Integer.toHexString(flags)
					+ " flexH=" + ((flags & 0x400) != 0) + " flexV=" + ((flags & 0x800) != 0)
					+ " flexWeight=" + flexWeight
					+ " gravity=0x" + Integer.toHexString(gravity) + " l_w=" + width + " l_h=" + height + " margins=["
					+ leftMargin + ", " + topMargin + ", " + rightMargin + ", " + bottomMargin + "]"
					+ " l=" + computedLeft + " t=" + computedTop + " r=" + computedRight + " b=" + computedBottom;
		}
	}

	/**
	 * When non-null, it receives the new scroll position after each onScrollChanged.
	 */
	@Nullable
	ScrollListener scrollListener;
	/**
	 * When non-null, it may adjust the scroll-bar extents the framework computes.
	 */
	@Nullable
	ScrollHelper scrollHelper;
	/**
	 * When non-null, it is drawn on the canvas after all children.
	 */
	@Nullable
	Overlay overlay;
	@Nullable
	InterceptTouch touchInterceptor;

	/**
	 * Full content width and height, padding included, as of the last full measure. It is both a
	 * lower bound for the measured size and the reported scroll range.
	 */
	protected int scrollRangeWidth;
	protected int scrollRangeHeight;

	/**
	 * Starts at 1 while lastMeasuredPass starts at -1 and child stamps start at 0. So the first
	 * onMeasure can never hit the cache or skip a child.
	 */
	protected int layoutPass = 1;

	protected int lastMeasuredPass = -1;

	@Nullable
	protected ArrayList flexChildren;

	protected int lastMeasuredWidth;
	protected int lastMeasuredHeight;

	/**
	 * These are compared with the incoming specs so that a repeated measure with equal specs in
	 * the same pass returns the stored size.
	 */
	protected int lastWidthSpec; // used to optimize onMeasure() caching!
	protected int lastHeightSpec;

	/**
	 * The cursor is the current insertion point, and contentRight/contentBottom are the current
	 * inner far bounds. The bounds are Integer.MIN_VALUE when that axis is unspecified, which the
	 * resolvers read as unbounded.
	 */
	protected int layoutCursorX;
	protected int layoutCursorY;
	protected int contentRight;
	protected int contentBottom;

	/**
	 * These are the starting cursor and bounds of the current measure, restored when a child's
	 * flags ask to reset the cursor or a bound.
	 */
	protected int paddingLeftSaved;
	protected int paddingTopSaved;
	protected int rightBoundSaved;
	protected int bottomBoundSaved;

	@Override
	public boolean shouldDelayChildPressedState() {
		// Returning false shows a child's pressed state immediately on touch, with no delay for a
		// possible scroll.
		return false;
	}

	public FastLayout(Context context) {
		this(context, null, 0, 0);
	}

	public FastLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean hasOverlappingRendering() {
		// Returning false lets the framework apply alpha to each child directly, without an
		// offscreen layer.
		return false;
	}

	@Override
	public void requestLayout() {
		// Each layout request starts a new pass, which drops the measure cache and makes every
		// child's stamp stale.
		layoutPass++;
		super.requestLayout();
	}

	@Override
	public void forceLayout() {
		layoutPass++;
		super.forceLayout();
	}

// Touch interception

	@Override
	public final void setTouchInterceptor(InterceptTouch interceptor) {
		touchInterceptor = interceptor;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Copied to a local so the null check and the call use the same reference.
		InterceptTouch touchInterceptor = this.touchInterceptor;
		return (touchInterceptor != null) && touchInterceptor.intercept(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The superclass runs first. The listener is then told the new offsets only, not the old
		// ones.
		super.onScrollChanged(l, t, oldl, oldt);
		if(scrollListener != null) {
			scrollListener.onScroll(l, t);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSizeRaw = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSizeRaw = MeasureSpec.getSize(heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// The cache holds only while no layout was requested since the last full measure.
		if(layoutPass == lastMeasuredPass) {
			if((widthMeasureSpec == lastWidthSpec) && (heightMeasureSpec == lastHeightSpec)) {
				setMeasuredDimension(lastMeasuredWidth, lastMeasuredHeight);
				return;
			} else if((widthMode == MeasureSpec.EXACTLY) && (widthSizeRaw == lastMeasuredWidth)
					&& (heightMode == MeasureSpec.EXACTLY) && (heightSizeRaw == lastMeasuredHeight)) {
				setMeasuredDimension(lastMeasuredWidth, lastMeasuredHeight);
				return;
			}
			// Without this bump, every child stamped by the earlier measure would be skipped below
			// and keep positions computed for the old specs.
			layoutPass++; // If layoutPass is the same, then we didn't call requestLayout(), so increment it
		}

		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();

		int widthSize;
		int heightSize;
		final int childWidthMode;
		final int childHeightMode;

		// Children get AT_MOST even when this view is EXACTLY, over the inner size clamped at 0.
		// With width 100 and padding 60 on each side, widthSize is 0.
		if(widthMode == MeasureSpec.UNSPECIFIED) {
			childWidthMode = MeasureSpec.UNSPECIFIED;
			widthSize = 0;
		} else {
			childWidthMode = MeasureSpec.AT_MOST;
			widthSize = widthSizeRaw - paddingLeft - paddingRight;
			if(widthSize < 0) {
				widthSize = 0;
			}
		}

		if(heightMode == MeasureSpec.UNSPECIFIED) {
			childHeightMode = MeasureSpec.UNSPECIFIED;
			heightSize = 0;
		} else {
			childHeightMode = MeasureSpec.AT_MOST;
			heightSize = heightSizeRaw - paddingTop - paddingBottom;
			if(heightSize < 0) {
				heightSize = 0;
			}
		}

		final int right;
		final int bottom;
		final int rightSrc = widthSizeRaw - paddingRight;
		final int bottomSrc = heightSizeRaw - paddingBottom;

		// This is the inner right edge in this view's coordinates, never less than paddingLeft.
		// With width 300 and padding 16 on each side it is 284, and it is MIN_VALUE when the width
		// is unspecified.
		if((widthMode == MeasureSpec.AT_MOST) || (widthMode == MeasureSpec.EXACTLY)) {
			right = (rightSrc >= paddingLeft) ? rightSrc : paddingLeft;
		} else {
			right = Integer.MIN_VALUE;
		}

		if((heightMode == MeasureSpec.AT_MOST) || (heightMode == MeasureSpec.EXACTLY)) {
			bottom = (bottomSrc >= paddingTop) ? bottomSrc : paddingTop;
		} else {
			bottom = Integer.MIN_VALUE;
		}

		final int layoutPass = this.layoutPass;

		// The minimum size seeds the content extent. The end padding is taken off here because it
		// is added back once all children are placed.
		int measuredRawWidth = getSuggestedMinimumWidth();
		int measuredRawHeight = getSuggestedMinimumHeight();

		scrollRangeWidth = measuredRawWidth - paddingRight;
		if(scrollRangeWidth < 0) scrollRangeWidth = 0;

		scrollRangeHeight = measuredRawHeight - paddingBottom;
		if(scrollRangeHeight < 0) scrollRangeHeight = 0;

		if(widthMode == MeasureSpec.EXACTLY) { // note we pass AT_MOST mode to children!
			if(widthSize > scrollRangeWidth) {
				scrollRangeWidth = widthSize;
			}
		}
		if(heightMode == MeasureSpec.EXACTLY) {
			if(heightSize > scrollRangeHeight) {
				scrollRangeHeight = heightSize;
			}
		}

		// The saved copies let children ask for the cursor or bounds to be reset to these starting
		// values while they are laid out.
		layoutCursorX = paddingLeft;
		layoutCursorY = paddingTop;
		contentRight = right;
		contentBottom = bottom;

		paddingLeftSaved = paddingLeft;
		paddingTopSaved = paddingTop;
		rightBoundSaved = right;
		bottomBoundSaved = bottom;

		if(flexChildren != null) {
			final ArrayList flexChildren = this.flexChildren;
			final int n = flexChildren.size();
			int flexV = 0;
			int flexH = 0;
			if(n > 0) { // weighting pass
				// 0x4000 on the first flex child reverses the order
				if((((FlexLayoutParams)((View)flexChildren.get(0)).getLayoutParams()).flags & 0x4000) != 0) {
					for(int i = n - 1; i >= 0; i--) {
						final View child = (View)flexChildren.get(i);
						final FlexLayoutParams lp = (FlexLayoutParams)child.getLayoutParams();
						final int flags = lp.flags;

						// Non-weighted flex children are measured here and advance the cursor. The
						// distance the cursor moved is the space they use up.
						if((flags & 0x1000) == 0) {
							measureChild(child, lp, widthSize, childWidthMode, heightSize, childHeightMode);
						} else { // weighted children are measured during the sizing pass only
							// A GONE weighted child is marked and not counted, so it receives no
							// share of the leftover space.
							if(child.getVisibility() == View.GONE) {
								lp.flags = flags | 0x2000;
							} else {
								lp.flags = flags & ~0x2000;
								if((flags & 0x800) != 0) {
									flexV++;
								}
								if((flags & 0x400) != 0) {
									flexH++;
								}
							}
						}
					}
				} else {
					for(int i = 0; i < n; i++) {
						final View child = (View)flexChildren.get(i);
						final FlexLayoutParams lp = (FlexLayoutParams)child.getLayoutParams();
						final int flags = lp.flags;

						if((flags & 0x1000) == 0) {
							measureChild(child, lp, widthSize, childWidthMode, heightSize, childHeightMode);
						} else { // weighted children are measured during the sizing pass only
							if(child.getVisibility() == View.GONE) {
								lp.flags = flags | 0x2000;
							} else {
								lp.flags = flags & ~0x2000;
								if((flags & 0x800) != 0) {
									flexV++;
								}
								if((flags & 0x400) != 0) {
									flexH++;
								}
							}
						}
					}
				}
			}
			{ // sizing pass
				// Leftover space is the inner size minus what non-weighted flex children took. For
				// example, with widthSize 300 and 100 already used, extraWidth is 200. Two visible
				// weighted row children give flexWidth 100, and a child with weight 1.5 and
				// margins 8+8 gets width 150 - 16 = 134.
				final int extraLeft = (layoutCursorX - paddingLeft);
				final int extraTop = (layoutCursorY - paddingTop);
				int extraWidth = widthSize - extraLeft;
				int extraHeight = heightSize - extraTop;
				if(extraWidth < 0) extraWidth = 0;
				if(extraHeight < 0) extraHeight = 0;
				// Clamping the counts to at least 1 keeps the division defined when no weighted
				// child is visible.
				if(flexH <= 0) flexH = 1;
				if(flexV <= 0) flexV = 1;
				final float flexWidth = extraWidth / (float)flexH;
				final float flexHeight = extraHeight / (float)flexV;
				if((flexV > 0) || (flexH > 0)) {
					for(int i = 0; i < n; i++) {
						final View child = (View)flexChildren.get(i);
						final FlexLayoutParams lp = (FlexLayoutParams)child.getLayoutParams();
						if((lp.flags & 0x1000) == 0) continue;

						int flags = lp.flags & ~0x2000;
						lp.flags = flags;

						final boolean visible;
						final int leftMargin;
						final int topMargin;
						final int bottomMargin;
						final int rightMargin;

						int childWidth = 0;
						int childHeight = 0;

						if(child.getVisibility() == View.GONE) {
							flags |= 0x2000;
							lp.flags = flags;

							leftMargin = topMargin = bottomMargin = rightMargin = 0;
							visible = false;
						} else {
							leftMargin = lp.leftMargin;
							topMargin = lp.topMargin;
							bottomMargin = lp.bottomMargin;
							rightMargin = lp.rightMargin;
							visible = true;
						}

						final int tryLeft = layoutCursorX;
						final int tryTop = layoutCursorY;
						final int tryRight = contentRight;
						final int tryBottom = contentBottom;

						if(visible) {
							final int childWidthSpec;
							final int childHeightSpec;

							// weighted size is used only when the dimension is known, otherwise layout_width/height are respected
							if((childWidthMode != MeasureSpec.UNSPECIFIED) && (widthSize != 0) && ((flags & 0x400) != 0)) {
								int width = (int)((lp.flexWeight * flexWidth) + 0.5f) - leftMargin - rightMargin;
								if(width > lp.maxWidth) {
									width = lp.maxWidth;
								} else if(width < 0) {
									width = 0;
								}
								// The spec keeps this view's own mode, so an AT_MOST parent gives
								// weighted children an upper limit rather than an exact size.
								childWidthSpec = MeasureSpec.makeMeasureSpec(width, widthMode);
							} else {
								childWidthSpec = resolveChildWidthSpec(child, lp, widthSize, childWidthMode, leftMargin + rightMargin, flags, tryLeft, tryRight);
							}

							if((childHeightMode != MeasureSpec.UNSPECIFIED) && (heightSize != 0) && ((flags & 0x800) != 0)) {
								int height = (int)((lp.flexWeight * flexHeight) + 0.5f) - topMargin - bottomMargin;
								if(height > lp.maxHeight) {
									height = lp.maxHeight;
								} else if(height < 0) {
									height = 0;
								}
								childHeightSpec = MeasureSpec.makeMeasureSpec(height, heightMode);
							} else {
								childHeightSpec = resolveChildHeightSpec(child, lp, heightSize, childHeightMode, topMargin + bottomMargin, flags, tryTop, tryBottom);
							}

							remeasureMatchParent(child, lp, flags, childWidthSpec, childHeightSpec);
							childWidth = child.getMeasuredWidth();
							childHeight = child.getMeasuredHeight();
						}
						// These are sizes for now. Positioning below turns them into edges.
						lp.computedRight = childWidth;
						lp.computedBottom = childHeight;

						// Only the axis the child does not flex along extends the scroll range
						// here. The flex axis is covered by the cursor checks that follow.
						if((flags & 0x400) == 0) {
							final int r = childWidth + leftMargin + rightMargin + paddingLeftSaved;
							if(r > scrollRangeWidth) {
								scrollRangeWidth = r;
							}
						}
						if((flags & 0x800) == 0) {
							final int b = topMargin + childHeight + bottomMargin + paddingTopSaved;
							if(b > scrollRangeHeight) {
								scrollRangeHeight = b;
							}
						}
					}
				}
			}
			if(layoutCursorX > scrollRangeWidth) {
				scrollRangeWidth = layoutCursorX;
			}
			if(layoutCursorY > scrollRangeHeight) {
				scrollRangeHeight = layoutCursorY;
			}
			// The cursor is rewound so that positioning stacks the children again from the padding
			// edge.
			layoutCursorX = paddingLeft;
			layoutCursorY = paddingTop;

			{ // positioning
				// Along its flex axis a child is stacked at the cursor. On the other axis it is
				// placed by gravity inside the window from the padding to the current content
				// extent.
				for(int i = 0; i < n; i++) {
					final View child = (View)flexChildren.get(i);
					final FlexLayoutParams lp = (FlexLayoutParams)child.getLayoutParams();
					final int flags = lp.flags;
					final boolean visible;
					final int leftMargin;
					final int topMargin;
					final int bottomMargin;
					final int rightMargin;

					// A child marked GONE uses zero margins and the zero size stored for it, so it
					// takes no space.
					if((flags & 0x2000) != 0) {
						visible = false;
						lp.flags |= 0x2000;
						leftMargin = topMargin = bottomMargin = rightMargin = 0;
					} else {
						visible = true;
						leftMargin = lp.leftMargin;
						topMargin = lp.topMargin;
						bottomMargin = lp.bottomMargin;
						rightMargin = lp.rightMargin;
					}

					final int childWidth = lp.computedRight;
					final int childHeight = lp.computedBottom;

					final boolean keepRatio = (flags & 0x800000) != 0;

					if((flags & 0x400) != 0) {
						lp.computedLeft = leftMargin + layoutCursorX;
						lp.computedRight = lp.computedLeft + childWidth;
						layoutCursorX = rightMargin + lp.computedRight;
					} else {
						lp.computedLeft = computeHorizontalPosition(lp, lp.gravity, childWidth, paddingLeft, scrollRangeWidth, visible, null, keepRatio);
						lp.computedRight = lp.computedLeft + childWidth;
					}

					if((flags & 0x800) != 0) {
						lp.computedTop = layoutCursorY + topMargin;
						lp.computedBottom = lp.computedTop + childHeight;
						layoutCursorY = lp.computedBottom + bottomMargin;
					} else {
						lp.computedTop = computeVerticalPosition(lp, lp.gravity, childHeight, paddingTop, scrollRangeHeight, visible, null, keepRatio);
						lp.computedBottom = lp.computedTop + childHeight;
					}
					// The stamp makes the anchored-children loop below skip this child.
					lp.layoutPass = layoutPass;

					if(layoutCursorX > scrollRangeWidth) {
						scrollRangeWidth = layoutCursorX;
					}
					if(layoutCursorY > scrollRangeHeight) {
						scrollRangeHeight = layoutCursorY;
					}
				}
			}

			// The cursor is rewound again, so flex children never move the starting point of
			// anchored children.
			layoutCursorX = paddingLeft;
			layoutCursorY = paddingTop;
		}

		{ // layout the rest
			FlexLayoutParams lp;
			View child;

			final int count = getChildCount();
			for(int i = 0; i < count; i++) {
				child = getChildAt(i);
				lp = (FlexLayoutParams)child.getLayoutParams();

				// Children placed earlier in this pass are skipped, whether they were flex
				// children or anchors laid out through recursion.
				if(lp.layoutPass == layoutPass) {
					continue;
				}
				try {
					// An anchor cycle recurses until the stack overflows. The error is logged and
					// the loop moves on to the next child.
					layoutAnchoredChild(child, lp, widthSize, childWidthMode, heightSize, childHeightMode, layoutPass);
				} catch(StackOverflowError e) {
					Log.e("FastLayout", "failed child=" + child + " me=" + this, e);
				}
			}
		}

		// The end padding is added back now that every child edge has been folded into the range.
		scrollRangeWidth += paddingRight;
		scrollRangeHeight += paddingBottom;

		if(scrollRangeWidth > measuredRawWidth) {
			measuredRawWidth = scrollRangeWidth;
		}
		if(scrollRangeHeight > measuredRawHeight) {
			measuredRawHeight = scrollRangeHeight;
		}

		// Each dimension is resolved against its spec with no child state bits. The results and
		// specs are stored for the cache test at the top of this method.
		lastMeasuredWidth = resolveSizeAndState(measuredRawWidth, widthMeasureSpec, 0);
		lastMeasuredHeight = resolveSizeAndState(measuredRawHeight, heightMeasureSpec, 0);
		lastMeasuredPass = layoutPass;
		lastWidthSpec = widthMeasureSpec;
		lastHeightSpec = heightMeasureSpec;

		setMeasuredDimension(lastMeasuredWidth, lastMeasuredHeight);
	}

	/**
	 * Measures a non-weighted flex child between the cursor and the inner bounds, then stores its
	 * size in computedRight/computedBottom. On a flex axis the cursor advances by size plus
	 * margins: width 80 with margins 4+4 moves it 88. On a non-flex axis the scroll range grows
	 * instead.
	 */
	private void measureChild(View child, FlexLayoutParams lp, final int widthSize, final int widthMode, final int heightSize, final int heightMode) {
		// The GONE mark is cleared first, so a child that became visible again is measured and
		// laid out.
		int flags = lp.flags & ~0x2000;
		lp.flags = flags;

		final boolean visible;
		final int leftMargin;
		final int topMargin;
		final int bottomMargin;
		final int rightMargin;
		int childWidth = 0;
		int childHeight = 0;

		if(child.getVisibility() == View.GONE) {
			flags |= 0x2000;
			lp.flags = flags;
			visible = false;
			leftMargin = topMargin = bottomMargin = rightMargin = 0;
		} else {
			leftMargin = lp.leftMargin;
			topMargin = lp.topMargin;
			bottomMargin = lp.bottomMargin;
			rightMargin = lp.rightMargin;
			visible = true;
		}

		// Bounds are taken from the current cursor, so a child's available space shrinks as
		// earlier flex children advance it.
		final int tryLeft = layoutCursorX;
		final int tryTop = layoutCursorY;
		final int tryRight = contentRight;
		final int tryBottom = contentBottom;

		if(visible) {
			final int childWidthSpec = resolveChildWidthSpec(child, lp, widthSize, widthMode, leftMargin + rightMargin, flags, tryLeft, tryRight);
			final int childHeightSpec = resolveChildHeightSpec(child, lp, heightSize, heightMode, topMargin + bottomMargin, flags, tryTop, tryBottom);

			remeasureMatchParent(child, lp, flags, childWidthSpec, childHeightSpec);

			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();
		}
		lp.computedRight = childWidth;
		lp.computedBottom = childHeight;

		final int r = childWidth + leftMargin + rightMargin;

		if((flags & 0x400) != 0) {
			layoutCursorX += r;
		} else {
			final int rightEdge = r + paddingLeftSaved;
			if(rightEdge > scrollRangeWidth) {
				scrollRangeWidth = rightEdge;
			}
		}
		final int b = topMargin + childHeight + bottomMargin;

		if((flags & 0x800) != 0) {
			layoutCursorY += b;
		} else {
			final int bottomEdge = b + paddingTopSaved;
			if(bottomEdge > scrollRangeHeight) {
				scrollRangeHeight = bottomEdge;
			}
		}
	}

	// 0x200000: height follows an exact width, 0x100000: width follows an exact height (both include the child's padding)
	private static void remeasureMatchParent(View child, FlexLayoutParams lp, final int flags, int childWidthSpec, int childHeightSpec) {
		// The size comes from the other axis's exact spec plus the child's own padding, capped by
		// max. An exact width spec of 100 with 8 top and 8 bottom padding gives an exact height of
		// 116. 0x200000 wins when both bits are set.
		if((flags & 0x300000) != 0) {
			if((flags & 0x200000) != 0) {
				if(MeasureSpec.getMode(childWidthSpec) == MeasureSpec.EXACTLY) {
					int h = MeasureSpec.getSize(childWidthSpec) + child.getPaddingTop() + child.getPaddingBottom();
					childHeightSpec = (h > lp.maxHeight ? lp.maxHeight : h) | MeasureSpec.EXACTLY;
				}
			} else if(MeasureSpec.getMode(childHeightSpec) == MeasureSpec.EXACTLY) {
				int w = MeasureSpec.getSize(childHeightSpec) + child.getPaddingLeft() + child.getPaddingRight();
				childWidthSpec = (w > lp.maxWidth ? lp.maxWidth : w) | MeasureSpec.EXACTLY;
			}
		}
		// The child is measured exactly once here with the final specs.
		child.measure(childWidthSpec, childHeightSpec);
	}

	private static int computeHorizontalPosition(FlexLayoutParams lp, int gravity, int w, int windowLeft, int windowRight, boolean visible, @Nullable FlexLayoutParams parentLp, boolean keepRatio) {
		// Under this mask, relative START and END lose their relative bit and act as LEFT and
		// RIGHT.
		gravity &= Gravity.HORIZONTAL_GRAVITY_MASK;

		int x;

		// An aligned sibling replaces the window with its computed left and right, so gravity
		// centers or aligns against that sibling.
		if(parentLp != null) {
			windowLeft = parentLp.computedLeft;
			windowRight = parentLp.computedRight;
		}

		if(keepRatio) {
			w = (int)(w * lp.aspectRatio + 0.5f);
		}

		// For a centered visible child in window 0..300 with width 100 and margins 10/0, x is 100
		// + 10 = 110. A GONE child ignores its size and margins, so it sits at the center point,
		// the right edge or the left edge.
		switch(gravity) {
			case Gravity.CENTER_HORIZONTAL: {
				if(visible) {
					x = ((windowRight - windowLeft - w) / 2) + windowLeft + lp.leftMargin - lp.rightMargin;
				} else {
					x = ((windowRight - windowLeft) / 2) + windowLeft;
				}
				break;
			}
			case Gravity.RIGHT: {
				if(visible) {
					x = windowRight - w - lp.rightMargin;
				} else {
					x = windowRight;
				}
				break;
			}
			default: {
				if(visible) {
					x = lp.leftMargin + windowLeft;
				} else {
					x = windowLeft;
				}
				break;
			}
		}
		return x;
	}

	private static int computeVerticalPosition(FlexLayoutParams lp, int gravity, int h, int windowTop, int windowBottom, boolean visible, @Nullable FlexLayoutParams parentLp, boolean keepRatio) {
		gravity &= Gravity.VERTICAL_GRAVITY_MASK;

		int y;

		if(parentLp != null) {
			windowTop = parentLp.computedTop;
			windowBottom = parentLp.computedBottom;
		}

		if(keepRatio) {
			h = (int)(h * lp.aspectRatio + 0.5f);
		}

		// For a bottom-aligned visible child in window 0..500 with height 50 and bottomMargin 10,
		// y is 440. Any other vertical gravity, including none, falls to the top.
		switch(gravity) {
			case Gravity.CENTER_VERTICAL: {
				if(visible) {
					y = windowTop + ((windowBottom - windowTop - h) / 2) + lp.topMargin - lp.bottomMargin;
				} else {
					y = windowTop + ((windowBottom - windowTop) / 2);
				}
				break;
			}
			case Gravity.BOTTOM: {
				if(visible) {
					y = windowBottom - h - lp.bottomMargin;
				} else {
					y = windowBottom;
				}
				break;
			}
			default: {
				if(visible) {
					y = windowTop + lp.topMargin;
				} else {
					y = windowTop;
				}
				break;
			}
		}

		return y;
	}

	/**
	 * The rules are tried in order: percent of the inner size, fixed size, match parent, then wrap
	 * content. Any other width throws. Percent with widthSize 300, 0.5 and margins 20 gives
	 * exactly 130. A negative result becomes 0 after the max cap.
	 */
	private static int resolveChildWidthSpec(View child, FlexLayoutParams lp, int widthSize, int widthMode, final int marginsWidth, final int flags, final int tryLeft, final int tryRight) {
		int childWidth;
		if((flags & 0x10) != 0) { // percent
			childWidth = (int)((widthSize * lp.widthPercent) + 0.5f) - marginsWidth;
			widthMode = MeasureSpec.EXACTLY;
		} else {
			final int myWidth = lp.width;
			if(myWidth >= 0) {
				childWidth = myWidth;
				widthMode = MeasureSpec.EXACTLY;
			} else if(myWidth == LayoutParams.MATCH_PARENT) {
				// With a bounded right edge, match parent fills exactly from the cursor to the
				// bound. Without one, the incoming size and mode are passed on.
				if(tryRight != Integer.MIN_VALUE) {
					widthMode = MeasureSpec.EXACTLY;
					childWidth = tryRight - tryLeft - marginsWidth;
				} else {
					childWidth = widthSize - marginsWidth;
				}
			} else {
				if(myWidth != LayoutParams.WRAP_CONTENT) {
					throw new RuntimeException("bad width=" + myWidth + " for child=" + child);
				}
				// Wrap content gets the cursor-to-bound span in the incoming mode, normally
				// AT_MOST. Flag 0x8000 turns it into UNSPECIFIED so the child can exceed the span.
				childWidth = tryRight - tryLeft - marginsWidth;
				if((flags & 0x8000) != 0) {
					widthMode = MeasureSpec.UNSPECIFIED;
				}
			}
		}

		if(childWidth > lp.maxWidth) {
			childWidth = lp.maxWidth;
		}

		return MeasureSpec.makeMeasureSpec(childWidth >= 0 ? childWidth : 0, widthMode);
	}

	/**
	 * Mirrors resolveChildWidthSpec on the vertical axis, using heightPercent, flag 0x20 and the
	 * cursor-to-bottom span.
	 */
	private static int resolveChildHeightSpec(View child, FlexLayoutParams lp, int heightSize, int heightMode, final int marginsHeight, final int flags, final int tryTop, final int tryBottom) {
		int childHeight;
		if((flags & 0x20) != 0) { // percent
			childHeight = (int)((heightSize * lp.heightPercent) + 0.5f) - marginsHeight;
			heightMode = MeasureSpec.EXACTLY;
		} else {
			final int myHeight = lp.height;
			if(myHeight >= 0) {
				childHeight = myHeight;
				heightMode = MeasureSpec.EXACTLY;
			} else if(myHeight == LayoutParams.MATCH_PARENT) {
				if(tryBottom != Integer.MIN_VALUE) {
					heightMode = MeasureSpec.EXACTLY;
					childHeight = tryBottom - tryTop - marginsHeight;
				} else {
					childHeight = heightSize - marginsHeight;
				}
			} else {
				if(myHeight != LayoutParams.WRAP_CONTENT) {
					throw new RuntimeException("bad height=" + myHeight + " for child=" + child);
				}
				childHeight = tryBottom - tryTop - marginsHeight;
				if((flags & 0x8000) != 0) {
					heightMode = MeasureSpec.UNSPECIFIED;
				}
			}
		}

		if(childHeight > lp.maxHeight) {
			childHeight = lp.maxHeight;
		}

		return MeasureSpec.makeMeasureSpec(childHeight >= 0 ? childHeight : 0, heightMode);
	}

	/**
	* Measures and positions a child anchored to other children, to parent bounds or to the window insets.
	* Anchors not yet laid out in this pass are laid out first (recursively); anchor cycles end in a StackOverflowError caught by onMeasure().
	*/
	private void layoutAnchoredChild(View child, FlexLayoutParams lp, final int widthSize, final int widthMode, final int heightSize, final int heightMode, final int layoutPass) {
		// The GONE mark from an earlier pass is cleared before visibility is checked again.
		int flags = lp.flags & ~0x2000;
		lp.flags = flags;

		final boolean visible;
		final int leftMargin;
		final int topMargin;
		final int bottomMargin;
		final int rightMargin;

		if(child.getVisibility() == View.GONE) {
			flags |= 0x2000;
			lp.flags = flags;
			visible = false;
			leftMargin = topMargin = bottomMargin = rightMargin = 0;
		} else {
			leftMargin = lp.leftMargin;
			topMargin = lp.topMargin;
			bottomMargin = lp.bottomMargin;
			rightMargin = lp.rightMargin;
			visible = true;
		}

		// The cursor and bounds are read when this child is reached. Their values depend on cursor
		// moves made by children placed before it, including anchors reached through recursion.
		final int tryLeft = layoutCursorX;
		final int tryTop = layoutCursorY;
		final int tryRight = contentRight; // may be also be Integer.MIN_VALUE
		final int tryBottom = contentBottom;

		int anchoredSides; // 1 - left, 2 - top, 4 - right, 8 - bottom

		// Besides real coordinates, left/top may hold MIN_VALUE, meaning derive from the opposite
		// edge after measuring, or MAX_VALUE, meaning place by gravity. right/bottom use MIN_VALUE
		// for derive from left/top.
		int left;
		int top;
		int right;
		int bottom;

		if(lp.anchorLeftId != View.NO_ID) {
			anchoredSides = 1;
			if(lp.anchorLeftId > 0) {
				View attachView = lp.anchorLeftView;
				// The cached anchor view is reused only while it is still a direct child with the
				// same id. Otherwise it is looked up again.
				if((attachView == null) || (attachView.getParent() != this) || (attachView.getId() != lp.anchorLeftId)) {
					lp.anchorLeftView = attachView = findChildViewById(lp.anchorLeftId);
				}
				if(attachView != null) {
					FlexLayoutParams attachLp = (FlexLayoutParams)attachView.getLayoutParams();
					if(attachLp.layoutPass != layoutPass) { // lay out the anchor first
						layoutAnchoredChild(attachView, attachLp, widthSize, widthMode, heightSize, heightMode, layoutPass);
					}
					// With 0x10000 the child starts at the anchor's left edge. Next to a visible
					// anchor it starts past the anchor's right margin: right 120, margin 8 and
					// leftMargin 4 give left 132. A GONE anchor gives its computed right, or the
					// cursor when 0x400000 is set.
					if((flags & 0x10000) != 0) {
						left = attachLp.computedLeft + leftMargin;
					} else if((attachLp.flags & 0x2000) == 0) {
						left = attachLp.computedRight + attachLp.rightMargin + leftMargin;
					} else if((flags & 0x400000) == 0) {
						left = attachLp.computedRight + leftMargin;
					} else {
						left = tryLeft + leftMargin;
					}
				} else {
					// A missing anchor leaves the child at the cursor, so a wrong id does not stop
					// layout.
					left = tryLeft + leftMargin;
				}
			} else if((lp.anchorLeftId == LayoutParams.WRAP_CONTENT) && (this instanceof InsetsProvider)) { // system window insets (status bar etc)
				WindowInsets insets = ((InsetsProvider)this).getInsets();
				if(insets != null) {
					left = insets.getSystemWindowInsetLeft() + leftMargin;
				} else {
					left = tryLeft + leftMargin;
				}
			} else {
				left = tryLeft + leftMargin;
			}
		} else if((flags & 1) != 0) {
			// The bias is measured from the cursor. With widthSize 300, bias 0.25, cursor 16 and
			// no margin, left is 91.
			left = (int)(widthSize * lp.horizontalBias) + tryLeft + leftMargin;
			anchoredSides = 1;
		} else {
			anchoredSides = 0;
			left = 0;
		}

		if(lp.anchorTopId != View.NO_ID) {
			anchoredSides |= 2;
			if(lp.anchorTopId > 0) {
				View attachView = lp.anchorTopView;
				if((attachView == null) || (attachView.getParent() != this) || (attachView.getId() != lp.anchorTopId)) {
					lp.anchorTopView = attachView = findChildViewById(lp.anchorTopId);
				}
				if(attachView != null) {
					FlexLayoutParams attachLp = (FlexLayoutParams)attachView.getLayoutParams();
					if(attachLp.layoutPass != layoutPass) {
						layoutAnchoredChild(attachView, attachLp, widthSize, widthMode, heightSize, heightMode, layoutPass);
					}
					if((flags & 0x40000) != 0) {
						top = attachLp.computedTop + topMargin;
					} else if((attachLp.flags & 0x2000) == 0) {
						top = attachLp.computedBottom + attachLp.bottomMargin + topMargin;
					} else if((flags & 0x400000) == 0) {
						top = attachLp.computedTop + topMargin;
					} else {
						top = tryTop + topMargin;
					}
				} else {
					top = tryTop + topMargin;
				}
			} else if((lp.anchorTopId == LayoutParams.WRAP_CONTENT) && (this instanceof InsetsProvider)) { // system window insets (status bar etc)
				WindowInsets insets = ((InsetsProvider)this).getInsets();
				if(insets != null) {
					top = insets.getSystemWindowInsetTop() + topMargin;
				} else {
					top = tryTop + topMargin;
				}
			} else {
				top = tryTop + topMargin;
			}
		} else if((flags & 4) != 0) {
			top = (int)(heightSize * lp.verticalBias) + tryTop + topMargin;
			anchoredSides |= 2;
		} else {
			top = 0;
		}

		if(lp.anchorRightId != View.NO_ID) {
			// Each resolved case leaves the labeled block at once. Anything that falls through
			// reaches the bound fallback at the end.
			resolveRight: {
				if(lp.anchorRightId > 0) {
					View attachView = lp.anchorRightView;
					if((attachView == null) || (attachView.getParent() != this) || (attachView.getId() != lp.anchorRightId)) {
						lp.anchorRightView = attachView = findChildViewById(lp.anchorRightId);
					}
					if(attachView != null) {
						FlexLayoutParams attachLp = (FlexLayoutParams)attachView.getLayoutParams();
						if(attachLp.layoutPass != layoutPass) {
							layoutAnchoredChild(attachView, attachLp, widthSize, widthMode, heightSize, heightMode, layoutPass);
						}
						if((flags & 0x20000) != 0) {
							// With 0x20000 the child's right edge matches the anchor's right edge
							// instead of sitting left of the anchor.
							right = attachLp.computedRight - rightMargin;
							anchoredSides |= 4;
							break resolveRight;
						}
						if((attachLp.flags & 0x2000) == 0) {
							right = attachLp.computedLeft - attachLp.leftMargin - rightMargin;
							anchoredSides |= 4;
							break resolveRight;
						}
						if((flags & 0x400000) == 0) {
							right = attachLp.computedLeft - rightMargin;
							anchoredSides |= 4;
							break resolveRight;
						}
					}
				} else if((lp.anchorRightId == LayoutParams.WRAP_CONTENT) && (this instanceof InsetsProvider)) { // system window insets (status bar etc)
					WindowInsets insets = ((InsetsProvider)this).getInsets();
					if(insets != null) {
						right = tryRight - insets.getSystemWindowInsetRight() - rightMargin;
						anchoredSides |= 4;
						break resolveRight;
					}
				}
				if(tryRight != Integer.MIN_VALUE) {
					right = tryRight - rightMargin;
					anchoredSides |= 4;
				} else {
					// With no bounded right edge to hang on, a child not anchored on the left falls
					// back to starting at the cursor. Either way it is sized from the left.
					if((anchoredSides & 1) == 0) {
						left = tryLeft + leftMargin;
						anchoredSides |= 1;
					}
					right = Integer.MIN_VALUE;
				}
			}
			// Anchored on the right without a left anchor or left bias: left is derived from right
			// after measuring, unless the fallback above anchored it on the left.
			if((lp.anchorLeftId == View.NO_ID) && ((flags & 1) == 0) && ((anchoredSides & 1) == 0)) {
				left = Integer.MIN_VALUE;
			}
		} else if((flags & 2) != 0) {
			// The right bias is also measured from the cursor, so 0.75 of widthSize 300 with
			// cursor 16 gives a right edge of 241 before the margin.
			right = (int)(widthSize * lp.rightBias) + tryLeft - rightMargin;
			anchoredSides |= 4;
			if((lp.anchorLeftId == View.NO_ID) && ((flags & 1) == 0)) {
				left = Integer.MIN_VALUE;
			}
		} else {
			if((lp.anchorLeftId == View.NO_ID) && ((flags & 1) == 0)) {
				// With no horizontal rule at all, an unbounded width with no horizontal alignment
				// starts the child at the cursor. Every other case defers to gravity.
				if((tryRight == Integer.MIN_VALUE) && ((lp.alignWithId == 0) || ((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0))) {
					left = tryLeft + leftMargin;
					anchoredSides |= 1;
				} else {
					left = Integer.MAX_VALUE; // position by gravity
				}
			}
			right = Integer.MIN_VALUE;
		}

		if(lp.anchorBottomId != View.NO_ID) {
			resolveBottom: {
				if(lp.anchorBottomId > 0) {
					View attachView = lp.anchorBottomView;
					if((attachView == null) || (attachView.getParent() != this) || (attachView.getId() != lp.anchorBottomId)) {
						lp.anchorBottomView = attachView = findChildViewById(lp.anchorBottomId);
					}
					if(attachView != null) {
						FlexLayoutParams attachLp = (FlexLayoutParams)attachView.getLayoutParams();
						if(attachLp.layoutPass != layoutPass) {
							layoutAnchoredChild(attachView, attachLp, widthSize, widthMode, heightSize, heightMode, layoutPass);
						}
						if((flags & 0x80000) != 0) {
							bottom = attachLp.computedBottom - bottomMargin;
							anchoredSides |= 8;
							break resolveBottom;
						}
						if((attachLp.flags & 0x2000) == 0) {
							bottom = attachLp.computedTop - attachLp.topMargin - bottomMargin;
							anchoredSides |= 8;
							break resolveBottom;
						}
						if((flags & 0x400000) == 0) {
							bottom = attachLp.computedTop - bottomMargin;
							anchoredSides |= 8;
							break resolveBottom;
						}
					}
				} else if((lp.anchorBottomId == LayoutParams.WRAP_CONTENT) && (this instanceof InsetsProvider)) { // system window insets (status bar etc)
					WindowInsets insets = ((InsetsProvider)this).getInsets();
					if(insets != null) {
						bottom = tryBottom - insets.getSystemWindowInsetBottom() - bottomMargin;
						anchoredSides |= 8;
						break resolveBottom;
					}
				}
				if(tryBottom != Integer.MIN_VALUE) {
					bottom = tryBottom - bottomMargin;
					anchoredSides |= 8;
				} else {
					if((anchoredSides & 2) == 0) {
						// With no bounded bottom to hang on, a child not anchored at the top is
						// pinned to the cursor and sized from there.
						top = tryTop + topMargin;
						anchoredSides |= 2;
					}
					bottom = Integer.MIN_VALUE;
				}
			}
			if((lp.anchorTopId == View.NO_ID) && ((flags & 4) == 0) && ((anchoredSides & 2) == 0)) {
				top = Integer.MIN_VALUE;
			}
		} else if((flags & 8) != 0) {
			bottom = (int)(heightSize * lp.bottomBias) + tryTop - lp.bottomMargin;
			anchoredSides |= 8;
			if((lp.anchorTopId == View.NO_ID) && ((flags & 4) == 0)) {
				top = Integer.MIN_VALUE;
			}
		} else if((lp.anchorTopId == View.NO_ID) && ((flags & 4) == 0)) {
			// This is the vertical counterpart of the horizontal fallback: a bounded height or a
			// vertically aligned sibling means gravity, otherwise the child starts at the cursor.
			if((tryBottom != Integer.MIN_VALUE) || ((lp.alignWithId != 0) && ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0))) {
				top = Integer.MAX_VALUE; // position by gravity
				bottom = Integer.MIN_VALUE;
			} else {
				top = tryTop + topMargin;
				anchoredSides |= 2;
				bottom = Integer.MIN_VALUE;
			}
		} else {
			bottom = Integer.MIN_VALUE;
		}

		final boolean keepAspect = (lp.flags & 0x800000) != 0;
		int childWidth;
		int childHeight;

		if(visible) {
			final int childWidthSpec;
			// When both sides are anchored, the width is exactly right - left, capped. Left 16 and
			// right 316 give 300, and with aspect ratio 2 the spec becomes 150. After measuring,
			// right is moved to left plus the measured width.
			if((anchoredSides & 5) == 5) { // both left and right are anchored
				int w = right - left;
				if(w > lp.maxWidth) {
					w = lp.maxWidth;
				} else if(w < 0) {
					w = 0;
				}
				childWidthSpec = MeasureSpec.makeMeasureSpec(keepAspect ? (int)(w * lp.inverseAspectRatio + 0.5f) : w, MeasureSpec.EXACTLY);
			} else {
				// With only one side or none anchored, the width follows the child's own width,
				// percent or match rules.
				childWidthSpec = resolveChildWidthSpec(child, lp, widthSize, widthMode, leftMargin + rightMargin, flags, tryLeft, tryRight);
			}

			final int childHeightSpec;
			if((anchoredSides & 0xa) == 0xa) { // both top and bottom are anchored
				int h = bottom - top;
				if(h > lp.maxHeight) {
					h = lp.maxHeight;
				} else if(h < 0) {
					h = 0;
				}
				childHeightSpec = MeasureSpec.makeMeasureSpec(keepAspect ? (int)(h * lp.inverseAspectRatio + 0.5f) : h, MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = resolveChildHeightSpec(child, lp, heightSize, heightMode, topMargin + bottomMargin, flags, tryTop, tryBottom);
			}

			remeasureMatchParent(child, lp, flags, childWidthSpec, childHeightSpec);
			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();

			if(keepAspect) {
				if((anchoredSides & 5) == 5) {
					right = left + childWidth;
				}
				if((anchoredSides & 0xa) == 0xa) {
					bottom = top + childHeight;
				}
			}
		} else {
			childHeight = 0;
			childWidth = 0;
		}

		final int gravity = lp.gravity;
		final int baselineAnchor = lp.baselineAnchorId;
		// Only the baseline anchor's presence and visibility are checked. If it is missing or
		// GONE, every axis that had an anchor or bias drops back to gravity placement.
		if(baselineAnchor != View.NO_ID) {
			View v = lp.baselineAnchorView;
			if((v == null) || (v.getId() != baselineAnchor) || (v.getParent() != this)) {
				v = findChildViewById(baselineAnchor);
			}
			if((v == null) || (v.getVisibility() == View.GONE)) { // fall back to gravity positioning
				if(((flags & 3) != 0) || (lp.anchorLeftId != View.NO_ID) || (lp.anchorRightId != View.NO_ID)) {
					left = Integer.MAX_VALUE;
					right = Integer.MIN_VALUE;
				}
				if(((flags & 0xc) != 0) || (lp.anchorTopId != View.NO_ID) || (lp.anchorBottomId != View.NO_ID)) {
					top = Integer.MAX_VALUE;
					bottom = Integer.MIN_VALUE;
				}
			}
		}

		FlexLayoutParams alignWith;
		if(lp.alignWithId != 0) {
			View v = lp.alignWithView;
			if((v == null) || (v.getParent() != this)) {
				v = findChildViewById(lp.alignWithId);
			}
			// An aligned sibling is laid out first, so its computed rectangle is final before it
			// serves as this child's gravity window.
			if((v != null) && (v.getVisibility() != View.GONE)) {
				alignWith = (FlexLayoutParams)v.getLayoutParams();
				if(alignWith.layoutPass != layoutPass) {
					layoutAnchoredChild(v, alignWith, widthSize, widthMode, heightSize, heightMode, layoutPass);
				}
			} else {
				alignWith = null;
			}
		} else {
			alignWith = null;
		}

		// The sentinels resolve last because they need the measured size. For example, MIN_VALUE
		// left with right 284 and width 100 gives left 184.
		if((left == Integer.MAX_VALUE) && (top == Integer.MAX_VALUE)) {
			left = computeHorizontalPosition(lp, gravity, childWidth, tryLeft, tryRight, visible, alignWith, keepAspect);
			top = computeVerticalPosition(lp, gravity, childHeight, tryTop, tryBottom, visible, alignWith, keepAspect);
		} else {
			if(left == Integer.MAX_VALUE) {
				left = computeHorizontalPosition(lp, gravity, childWidth, tryLeft, tryRight, visible, alignWith, keepAspect);
			} else if(left == Integer.MIN_VALUE) {
				left = right - (keepAspect ? (int)(childWidth * lp.aspectRatio + 0.5f) : childWidth);
				right = left + childWidth;
			}

			if(top == Integer.MAX_VALUE) {
				top = computeVerticalPosition(lp, gravity, childHeight, tryTop, tryBottom, visible, alignWith, keepAspect);
			} else if(top == Integer.MIN_VALUE) {
				top = bottom - (keepAspect ? (int)(childHeight * lp.aspectRatio + 0.5f) : childHeight);
				bottom = top + childHeight;
			}
		}

		// Sides still unbounded take their position from the resolved left or top plus the
		// measured size.
		if(right == Integer.MIN_VALUE) {
			right = left + childWidth;
		}
		if(bottom == Integer.MIN_VALUE) {
			bottom = top + childHeight;
		}

		lp.computedLeft = left;
		lp.computedRight = right;
		lp.computedTop = top;
		lp.computedBottom = bottom;
		// The stamp marks this child as placed, which ends any recursion that reaches it again in
		// this pass.
		lp.layoutPass = layoutPass;

		// Only visible children grow the scroll range, each measured to its far edge plus its end
		// margin.
		if(visible) {
			final int rightWithMargin = right + rightMargin;
			if(rightWithMargin > scrollRangeWidth) {
				scrollRangeWidth = rightWithMargin;
			}
			final int bottomWithMargin = bottom + bottomMargin;
			if(bottomWithMargin > scrollRangeHeight) {
				scrollRangeHeight = bottomWithMargin;
			}

			if((flags & 0x7f000000) != 0) { // the child shifts the layout cursor or resets the inner bounds
				// A child counts as coming from the right when it is right-aligned by gravity, or
				// positioned only by a right anchor or right bias. It then moves the bound instead
				// of the cursor.
				final boolean fromRight = ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
						|| ((lp.anchorLeftId == View.NO_ID) && ((flags & 1) == 0) && ((lp.anchorRightId != View.NO_ID) || ((flags & 2) != 0)));
				final boolean fromBottom = ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
						|| ((lp.anchorTopId == View.NO_ID) && ((flags & 4) == 0) && ((lp.anchorBottomId != View.NO_ID) || ((flags & 8) != 0)));

				boolean shiftedHorizontally = false;
				// 0x10000000 resets both horizontal values. 0x4000000 resets only the side the
				// child came from. 0x1000000 consumes the child's space: from the left, a right
				// edge of 200 with margin 8 moves the cursor to 208, and from the right the bound
				// is pulled in to its left edge.
				if((flags & 0x10000000) != 0) {
					contentRight = rightBoundSaved;
					layoutCursorX = paddingLeftSaved;
				} else if((flags & 0x4000000) != 0) {
					if(fromRight) {
						contentRight = rightBoundSaved;
					} else {
						layoutCursorX = paddingLeftSaved;
					}
				} else if((flags & 0x1000000) != 0) {
					if(fromRight) {
						contentRight = left - leftMargin;
					} else {
						layoutCursorX = rightWithMargin;
					}
					shiftedHorizontally = true;
				}

				// The vertical bits work like the horizontal ones, using the top/bottom edges and
				// contentBottom.
				if((flags & 0x20000000) != 0) {
					contentBottom = bottomBoundSaved;
					layoutCursorY = paddingTopSaved;
				} else if((flags & 0x8000000) != 0) {
					if(fromBottom) {
						contentBottom = bottomBoundSaved;
					} else {
						layoutCursorY = paddingTopSaved;
					}
				} else if((flags & 0x2000000) != 0) {
					if(fromBottom) {
						contentBottom = top - topMargin;
					} else {
						layoutCursorY = bottomWithMargin;
					}
				}

				if((flags & 0x40000000) != 0) { // wrap to the next row/column once the bounds are exhausted
					if(shiftedHorizontally) {
						if(!fromRight) {
							// The 2-pixel slack treats a gap under 2 pixels as full. With
							// paddingLeft 16 and widthSize 300, a cursor at 314 or beyond returns
							// to 16 and drops below this child.
							if(layoutCursorX >= (paddingLeftSaved + widthSize - 2)) {
								layoutCursorX = paddingLeftSaved;
								if(!fromBottom) {
									layoutCursorY = bottomWithMargin;
								} else {
									contentBottom = top + topMargin;
								}
							}
						} else if(contentRight <= layoutCursorX - 2) {
							contentRight = rightBoundSaved;
							if(!fromBottom) {
								layoutCursorY = bottomWithMargin;
							} else {
								contentBottom = top + topMargin;
							}
						}
					} else if(!fromBottom) {
						// For a child stacking downward, running out of height wraps to the top
						// and starts a new column beside this child.
						if(layoutCursorY >= (paddingTopSaved + heightSize - 2)) {
							layoutCursorY = paddingTopSaved;
							if(!fromRight) {
								layoutCursorX = rightWithMargin;
							} else {
								contentRight = left + leftMargin;
							}
						}
					} else if(contentBottom <= layoutCursorY - 2) {
						contentBottom = bottomBoundSaved;
						if(!fromRight) {
							layoutCursorX = rightWithMargin;
						} else {
							contentRight = left + leftMargin;
						}
					}
				}
			}
		}
	}

	@Nullable
	private View findChildViewById(final int id) {
		View v;
		View result = null;
		final int count = getChildCount();
		for(int i = 0; i < count; i++) {
			v = getChildAt(i);

			if(v.getId() == id) {
				result = v;
				break;
			}
		}
		return result;
	}

	/*
	 * Default layout pass just repositions already measured views
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		View child;
		FlexLayoutParams lp;

		final int count = getChildCount();
		for(int i = 0; i < count; i++) {
			child = getChildAt(i);
			lp = (FlexLayoutParams)child.getLayoutParams();
			if((lp.flags & 0x2000) == 0) {
				// Rectangles from onMeasure are already in this view's coordinates, so the
				// arguments go unused. Children marked GONE at the last measure are not laid out.
				child.layout(lp.computedLeft, lp.computedTop, lp.computedRight, lp.computedBottom);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The overlay draws after the children, so it appears above them.
		super.dispatchDraw(canvas);

		if(overlay != null) {
			overlay.draw(canvas);
		}
	}

// ScrollRanges.Provider

	@Override
	public final int getScrollRangeHeight() {
		return scrollRangeHeight;
	}

	@Override
	public final int getScrollRangeWidth() {
		return scrollRangeWidth;
	}

// Scroll related

	@Override
	public int computeVerticalScrollRange() {
		// The range is the full content size from the last measure. The framework sets it against
		// the visible extent to size the scroll bars.
		return scrollRangeHeight;
	}

	@Override
	public int computeHorizontalScrollRange() {
		return scrollRangeWidth;
	}

	@Override
	protected int computeVerticalScrollExtent() {
		ScrollHelper scrollHelper = this.scrollHelper;
		// The helper may replace the framework's extent, and without one the framework value is
		// used unchanged.
		if(scrollHelper != null) return scrollHelper.adjustVerticalExtent(super.computeVerticalScrollExtent());
		else return super.computeVerticalScrollExtent();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		ScrollHelper scrollHelper = this.scrollHelper;
		if(scrollHelper != null) return scrollHelper.adjustHorizontalExtent(super.computeHorizontalScrollExtent());
		else return super.computeHorizontalScrollExtent();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		int scrollY = getScrollY();
		// A negative scroll position, such as during overscroll, reports as 0, so the scroll-bar
		// offset never goes below 0.
		if(scrollY < 0) return 0;
		return scrollY;
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		int scrollX = getScrollX();
		if(scrollX < 0) return 0;
		return scrollX;
	}

// Flex children cache

	@Override
	public void onViewAdded(View child) {
		// Flex membership is decided once, from the params present when the child is added.
		// Changing its 0xc00 bits later does not add or remove it from the list.
		final FlexLayoutParams flp = child.getLayoutParams() instanceof FlexLayoutParams ? (FlexLayoutParams)child.getLayoutParams() : null;

		if(flp != null) {
			if((flp.flags & 0xc00) != 0) {
				ArrayList flexChildren = this.flexChildren;
				if(flexChildren == null) {
					flexChildren = new ArrayList();
					this.flexChildren = flexChildren;
				}
				flexChildren.add(child);
			}
		}
		super.onViewAdded(child);
	}

	@Override
	public void onViewRemoved(View child) {
		final FlexLayoutParams flp = child.getLayoutParams() instanceof FlexLayoutParams ? (FlexLayoutParams)child.getLayoutParams() : null;

		// The removal check reads the child's flags at removal time, so only a child still flagged
		// 0xc00 is taken off the list.
		if(flp != null && (flp.flags & 0xc00) != 0) {
			if(flexChildren != null) {
				flexChildren.remove(child);
			}
		}
		super.onViewRemoved(child);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Returning false makes the ViewGroup convert the params through generateLayoutParams when
		// a child is added.
		return p instanceof FlexLayoutParams;
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		// Only width and height survive the conversion. Margins and all flex settings start at
		// their defaults.
		return new FlexLayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// XML inflation goes through here, so every attribute handled by the FlexLayoutParams
		// constructor applies to children declared in layouts.
		return new FlexLayoutParams(getContext(), attrs);
	}
}
