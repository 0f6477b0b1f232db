/*
 * Measures and places children from per-child attachment rules kept in ConstraintLayoutParams:
 * edges tied to the padded frame, to sibling ids, to window insets, to percentages, or placed by
 * gravity inside a reference sibling. onMeasure resets a shared inner frame
 * (innerLeft..innerBottom with availWidth and availHeight) from the padding. It first sizes and
 * stacks the children in weightedChildren, then calls layoutChild for every child not yet placed.
 * layoutChild lays out any sibling it depends on before itself and may move the frame for later
 * children. Rectangles are stored in the params and onLayout only applies them, while a layoutPass
 * counter bumped by requestLayout and forceLayout marks placed children and guards the cached
 * measure result. The class also draws overscroll edges, trims scroll extents and scrolls a
 * scrolling behavior to show focused children.
 */
package com.lanvobex.widget.base;

import app.ui.ConstraintLayoutParams;
import app.ui.FrameAnimator;
import app.ui.GestureDetectorBase;
import app.ui.InsetsProvider;
import app.ui.LayoutHost;
import app.ui.LayoutStyleables;
import app.ui.OnInterceptTouchListenerSupport;
import app.ui.OverScrollFlingController;
import app.ui.OverscrollEffect;
import app.ui.Preconditions;
import app.ui.ScratchBuffers;
import app.ui.ScrollHelper;
import app.ui.Skinnable;
import app.ui.TouchInterceptor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.lanvobex.audioplayer.unlock.R;

import java.util.ArrayList;

/**
 * ViewGroup which positions its children by attachments to the parent, to siblings and to window insets.
 */
public class FastLayout extends ViewGroup implements LayoutHost, OnInterceptTouchListenerSupport, InsetsProvider {
	/**
	 * getMode of an all-ones int keeps only the MeasureSpec mode bits, so this is the mask that
	 * separates the two high mode bits from the size bits in combineMeasureSpec.
	 */
	public static final int MODE_MASK = View.MeasureSpec.getMode( -1);

	/**
	 * Right-most outer edge, including margin, reached by any child while measuring. onMeasure
	 * adds the right padding at the end, and the result is the horizontal scroll range; right
	 * attachment -3 uses the value reached so far.
	 */
	public int contentWidth;
	/**
	 * Fetched lazily from an InsetsProvider parent and cached for one measure. onMeasure clears
	 * it, and onApplyWindowInsets forces a new pass only when the last pass fetched it.
	 */
	public WindowInsets windowInsets;
	// Children with flags 0xc00, measured in a separate pass
	public ArrayList<View> weightedChildren;
	/**
	 * When non-null, dispatchDraw paints its unfinished overscroll edges on top of the children.
	 */
	public ScrollHelper edgeEffects;
	/**
	 * When set, every intercept decision is delegated to it; otherwise touches are never
	 * intercepted.
	 */
	public TouchInterceptor touchInterceptor;
	/**
	 * Bottom-most outer edge reached by any child, with the bottom padding added at the end of
	 * onMeasure; it is the vertical scroll range and the edge used by bottom attachment -3.
	 */
	public int contentHeight;
	/**
	 * When set, the scroll extent on its axis is reduced by its current overscroll distance.
	 */
	public ScrollHelper scrollBehavior;
	// Bottom of the current flow row
	public int flowBottom;
	/**
	 * onScrollChanged copies the negated scroll position into its offset unless offsetLocked is
	 * set.
	 */
	public ScrollHelper scrollTracker;
	/**
	 * Size and state from the last full measure, returned directly while the pass number and specs
	 * still match.
	 */
	public int cachedWidth;
	public int cachedHeight;
	/**
	 * Specs of the last full measure; an identical pair in the same pass skips all child work.
	 */
	public int lastWidthSpec;
	public int lastHeightSpec;

	/**
	 * The inner frame is the free area for the next child. It starts as the padded bounds, and
	 * right or bottom hold Integer.MIN_VALUE when that axis is unbounded. Children that consume
	 * space move its edges.
	 */
	public int innerLeft;
	public int innerTop;
	public int innerRight;
	public int innerBottom;

	/**
	 * Copy of the inner frame as onMeasure set it, used to reset an axis when a child asks for it
	 * or when a flow wraps to a new row or column.
	 */
	public int startLeft;
	public int startTop;
	public int startRight;
	public int startBottom;
	/**
	 * Space inside the padding, 0 for an UNSPECIFIED axis; children with flag 0x80000000 subtract
	 * their outer size from it, and it never goes below 0.
	 */
	public int availWidth;
	public int availHeight;

	/**
	 * A child whose params carry the current value is already placed in this pass and is skipped.
	 */
	public int layoutPass = 1; // Grows on every layout request
	/**
	 * Pass number of the last full measure; it starts at -1 so the first onMeasure never takes the
	 * cached path.
	 */
	public int lastMeasuredPass = -1;

	/**
	 * Uses no default style attribute and no default style resource.
	 */
	public FastLayout( Context context, AttributeSet attrs) {
		super( context, attrs, 0, 0);
	}

	/**
	 * Builds a child's height spec when top and bottom are not both anchored. Bit 0x20 sizes the
	 * child as verticalBias of availHeight: with availHeight 1000, bias 0.25 and margins 20 it
	 * gives 250 - 20 = 230 EXACTLY. Bit 0x400000 of extraFlags keeps the margins in the bias size.
	 * The mode parameter is overwritten by each case that knows the size exactly.
	 */
	public static int makeHeightSpec( View child, ConstraintLayoutParams cl, int availHeight, int heightMode, int childTopBottomMargins, int flags,
			int extraFlags, int innerTop, int innerBottom) {
		int childHeight = 0;
		int height;
		if( (flags & 0x20) != 0 ) {
			height = (int)(availHeight * cl.verticalBias + 0.5F);
			if( (0x400000 & extraFlags) == 0 ) height -= childTopBottomMargins;
			heightMode = View.MeasureSpec.EXACTLY;
		} else {
			height = cl.height;
			if( height < 0 ) {
				// MATCH_PARENT (-1) fills the bounded inner frame exactly; with an unbounded frame
				// it passes availHeight minus margins with the incoming mode. Other negative
				// values besides WRAP_CONTENT (-2) throw.
				if( height != -1 ) {
					if( height != -2 ) {
						throw new RuntimeException( Preconditions.newStringBuilder( "bad height=").append( cl.height).append( " for child=")
								.append( child).toString());
					}
					// WRAP_CONTENT is capped by the inner frame height, without margins when flag
					// 0x40 is set. With no bounded frame it gets the largest size with the
					// incoming mode.
					if( innerBottom != Integer.MIN_VALUE && innerTop != Integer.MIN_VALUE ) {
						height = innerBottom - innerTop - ((flags & 0x40) != 0 ? 0 : childTopBottomMargins);
					} else {
						height = 1073741823; // Largest size a MeasureSpec can hold
					}
					// Flag 0x8000 lets a wrapping child measure with no limit; the size stays only
					// as a hint.
					if( (0x8000 & flags) != 0 ) heightMode = View.MeasureSpec.UNSPECIFIED;
				} else if( innerBottom == Integer.MIN_VALUE ) {
					height = availHeight - childTopBottomMargins;
				} else {
					height = innerBottom - innerTop - childTopBottomMargins;
					heightMode = View.MeasureSpec.EXACTLY;
				}
			} else {
				heightMode = View.MeasureSpec.EXACTLY;
			}
		}
		// A height above maxHeight becomes maxHeight without a minHeight check. A height below
		// minHeight becomes minHeight, and a negative height not caught by either stays 0.
		final int maxHeight = cl.maxHeight;
		if( height > maxHeight ) {
			childHeight = maxHeight;
		} else {
			final int minHeight = cl.minHeight;
			if( height < minHeight ) childHeight = minHeight;
			else if( height >= 0 ) childHeight = height;
		}
		return combineMeasureSpec( childHeight, heightMode);
	}

	/**
	 * Width counterpart of makeHeightSpec. It starts at the largest spec size, so an unbounded
	 * wrap or match case keeps that size with the incoming mode.
	 */
	public static int makeWidthSpec( View child, ConstraintLayoutParams cl, int availWidth, int widthMode, int childLeftRightMargins, int flags,
			int extraFlags, int innerLeft, int innerRight) {
		int width = 1073741823; // Largest size a MeasureSpec can hold
		// Bit 0x10 sizes the child as horizontalBias of availWidth, rounded: availWidth 720, bias
		// 0.5 and margins 16 give 360 - 16 = 344 EXACTLY. extraFlags bit 0x200000 keeps the
		// margins in.
		if( (flags & 0x10) != 0 ) {
			final int scaledWidth = (int)(availWidth * cl.horizontalBias + 0.5F);
			width = (0x200000 & extraFlags) == 0 ? scaledWidth - childLeftRightMargins : scaledWidth;
			widthMode = View.MeasureSpec.EXACTLY;
		} else {
			final int lpWidth = cl.width;
			if( lpWidth < 0 ) {
				// MATCH_PARENT fills the bounded inner frame exactly. When innerRight is
				// Integer.MIN_VALUE it passes availWidth minus margins with the incoming mode.
				if( lpWidth == -1 ) {
					if( innerRight != Integer.MIN_VALUE ) {
						width = innerRight - innerLeft - childLeftRightMargins;
						widthMode = View.MeasureSpec.EXACTLY;
					} else {
						width = availWidth - childLeftRightMargins;
					}
				} else {
					if( lpWidth != -2 ) {
						throw new RuntimeException( Preconditions.newStringBuilder( "bad width=").append( cl.width).append( " for child=").append( child)
								.toString());
					}
					// For WRAP_CONTENT, flag 0x40 ignores margins. Flag 0x8000 measures with no
					// limit, using the frame width only as a hint. Flag 0x800000, the flow flag,
					// caps the child at the whole availWidth rather than the space left in the
					// frame. Otherwise the child is capped by the frame width when it is bounded.
					if( (flags & 0x40) != 0 ) childLeftRightMargins = 0;
					if( (0x8000 & flags) != 0 ) {
						if( innerRight != Integer.MIN_VALUE && innerLeft != Integer.MIN_VALUE ) {
							width = innerRight - innerLeft - childLeftRightMargins;
						}
						widthMode = View.MeasureSpec.UNSPECIFIED;
					} else if( (0x800000 & flags) == 0 ) {
						if( innerRight != Integer.MIN_VALUE && innerLeft != Integer.MIN_VALUE ) {
							width = innerRight - innerLeft - childLeftRightMargins;
						}
					} else {
						width = availWidth - childLeftRightMargins;
					}
				}
			} else {
				width = lpWidth;
				widthMode = View.MeasureSpec.EXACTLY;
			}
		}
		// minWidth is applied after maxWidth, so it wins when they conflict: width 500, max 400
		// and min 450 give 450.
		final int maxWidth = cl.maxWidth;
		if( width > maxWidth ) width = maxWidth;
		final int minWidth = cl.minWidth;
		return combineMeasureSpec( width < minWidth ? minWidth : width, widthMode);
	}

	/**
	 * Returns the left edge of a child inside [left, right] by horizontal gravity. RIGHT ends at
	 * right minus the right margin, CENTER_HORIZONTAL centres the child and shifts it by
	 * leftMargin - rightMargin, and anything else keeps left plus the left margin. forbidGravity
	 * drops the margins, and useRatio scales the width by cl.ratio first. Example: left 0, right
	 * 100, width 40, centred, margins 10 and 0 give 0 + 30 + 10 = 40.
	 */
	public static int computeHorizontalPosition( ConstraintLayoutParams cl, int gravity, int measuredWidth, int left, int right, boolean valid,
			boolean useRatio, boolean forbidGravity) {
		final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if( useRatio ) measuredWidth = (int)(measuredWidth * cl.ratio + 0.5F);

		if( horizontalGravity != Gravity.CENTER_HORIZONTAL ) {
			if( horizontalGravity != Gravity.RIGHT ) {
				// A gone child (valid false) has no size and collapses onto left, onto right, or
				// onto the midpoint.
				if( valid && !forbidGravity ) left += cl.leftMargin;
			} else if( valid ) {
				left = right - measuredWidth;
				if( !forbidGravity ) left -= cl.rightMargin;
			} else {
				left = right;
			}
		} else if( valid ) {
			left += (right - left - measuredWidth) / 2;
			if( !forbidGravity ) left += cl.leftMargin - cl.rightMargin;
		} else {
			left += (right - left) / 2;
		}
		return left;
	}

	/**
	 * Vertical counterpart of computeHorizontalPosition, using TOP, BOTTOM and CENTER_VERTICAL
	 * with the top and bottom margins. Example: top 0, bottom 200, height 50, centred, no margins
	 * give 75.
	 */
	public static int computeVerticalPosition( ConstraintLayoutParams cl, int gravity, int measuredHeight, int top, int bottom, boolean valid,
			boolean useRatio, boolean forbidGravity) {
		final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		if( useRatio ) measuredHeight = (int)(measuredHeight * cl.ratio + 0.5F);

		if( verticalGravity != Gravity.CENTER_VERTICAL ) {
			if( verticalGravity != Gravity.BOTTOM ) {
				if( valid && !forbidGravity ) top += cl.topMargin;
			} else if( valid ) {
				top = bottom - measuredHeight;
				if( !forbidGravity ) top -= cl.bottomMargin;
			} else {
				top = bottom;
			}
		} else if( valid ) {
			top += (bottom - top - measuredHeight) / 2;
			if( !forbidGravity ) top += cl.topMargin - cl.bottomMargin;
		} else {
			top += (bottom - top) / 2;
		}
		return top;
	}

	/**
	 * Used with params flag 0x80 to treat a child with no text as gone. Skinnable children report
	 * the emptyText field of FastTextView, TextViews are empty at length 0, and other views never
	 * count as empty.
	 */
	public static boolean isEmptyText( View child) {
		if( child instanceof Skinnable ) return ((FastTextView)child).emptyText;
		return child instanceof TextView && ((TextView)child).length() == 0;
	}

	/**
	 * Measures the child, first letting one axis follow the other. Flag 0x200000 makes the height
	 * equal an exact width plus vertical padding, and flag 0x100000 makes the width equal an exact
	 * height plus horizontal padding. The derived size is clamped to the min and max, then to the
	 * available space minus margins. Example: exact width 200, paddings 8 + 8, availHeight 300
	 * give a height of 216 EXACTLY. Nothing changes when the leading spec is not EXACTLY.
	 */
	public static void measureChild( View child, ConstraintLayoutParams cl, int flags, int availWidth, int widthMeasureSpec, int availHeight,
			int heightMeasureSpec) {
		if( (0x300000 & flags) != 0 ) {
			if( (flags & 0x200000) != 0 ) {
				// Height follows the exact width
				if( View.MeasureSpec.getMode( widthMeasureSpec) == View.MeasureSpec.EXACTLY ) {
					int height = View.MeasureSpec.getSize( widthMeasureSpec) + child.getPaddingTop() + child.getPaddingBottom();
					final int maxHeight = cl.maxHeight;
					if( height <= maxHeight ) {
						final int minHeight = cl.minHeight;
						if( height < minHeight ) height = minHeight;
					} else {
						height = maxHeight;
					}
					final int max = availHeight - cl.topMargin - cl.bottomMargin;
					// EXACTLY is ORed in directly; the size comes from a MeasureSpec or clamps, so
					// it stays within the size bits.
					heightMeasureSpec = (height > max ? max : height) | View.MeasureSpec.EXACTLY;
				}
			} else if( View.MeasureSpec.getMode( heightMeasureSpec) == View.MeasureSpec.EXACTLY ) {
				// Width follows the exact height
				int width = View.MeasureSpec.getSize( heightMeasureSpec) + child.getPaddingLeft() + child.getPaddingRight();
				final int maxWidth = cl.maxWidth;
				if( width <= maxWidth ) {
					final int minWidth = cl.minWidth;
					if( width < minWidth ) width = minWidth;
				} else {
					width = maxWidth;
				}
				final int max = availWidth - cl.leftMargin - cl.rightMargin;
				widthMeasureSpec = (width > max ? max : width) | View.MeasureSpec.EXACTLY;
			}
		}
		child.measure( widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Only an InsetsProvider parent is asked, so insets pass through nested FastLayouts. Otherwise
	 * the result is null and inset attachments fall back to the inner frame.
	 */
	@Override
	public WindowInsets getWindowInsets() {
		final ViewParent p = getParent();
		if( p instanceof InsetsProvider ) return ((InsetsProvider)p).getWindowInsets();
		return null;
	}

	/**
	 * When scrollBehavior scrolls horizontally (orientation 0), the extent shrinks by the absolute
	 * overscroll distance; for other orientations it is the default extent.
	 */
	@Override
	public final int computeHorizontalScrollExtent() {
		final ScrollHelper scrollBehavior = this.scrollBehavior;
		if( scrollBehavior != null ) {
			final int extent = super.computeHorizontalScrollExtent();
			return scrollBehavior.orientation == 0 ? extent - Math.abs( scrollBehavior.overscrollDistance) : extent;
		} else return super.computeHorizontalScrollExtent();
	}

	/**
	 * Same as the horizontal extent, but it applies when the behavior's orientation equals 0x1000.
	 */
	@Override
	public final int computeVerticalScrollExtent() {
		final ScrollHelper scrollBehavior = this.scrollBehavior;
		if( scrollBehavior != null ) {
			final int extent = super.computeVerticalScrollExtent();
			return scrollBehavior.orientation == 0x1000 ? extent - Math.abs( scrollBehavior.overscrollDistance) : extent;
		} else return super.computeVerticalScrollExtent();
	}

	/**
	 * Searches direct children only, in child order, and returns the first match or null.
	 */
	public final View getChildById( int id) {
		final int N = getChildCount();
		for( int k = 0; k < N; k++ ) {
			final View child = getChildAt( k);
			if( child.getId() == id ) return child;
		}
		return null;
	}

	/**
	 * Draws the children, then every unfinished overscroll edge over them. Each OverscrollEffect
	 * draws in a top-edge orientation, so the canvas is rotated and translated for the other
	 * sides. Each save and restoreToCount pair keeps one edge's transform from leaking into the
	 * next. A draw that returns true posts another animation frame.
	 */
	@Override
	public final void dispatchDraw( Canvas canvas) {
		super.dispatchDraw( canvas);

		final ScrollHelper edgeEffects = this.edgeEffects;

		if( edgeEffects != null ) {
			final OverscrollEffect topEdge = edgeEffects.topEdge;
			if( topEdge != null ) {
				if( !topEdge.isFinished()) {
					// Saved before drawing so any state the effect changes on the canvas is
					// undone.
					final int restoreCount = canvas.save();
					if( topEdge.draw( canvas)) edgeEffects.view.postInvalidateOnAnimation();
					canvas.restoreToCount( restoreCount);
				}

				// The bottom edge is checked only when a top edge exists.
				final OverscrollEffect bottomEdge = edgeEffects.bottomEdge;
				if( bottomEdge != null && !bottomEdge.isFinished()) {
					final int width = edgeEffects.view.getWidth();
					final int restoreCount = canvas.save();
					// Rotating 180 degrees around (width, 0) flips the top-edge drawing onto the
					// bottom, using the content height.
					canvas.translate( -width, ((FastLayout)edgeEffects.view).contentHeight);
					canvas.rotate( 180.0F, width, 0.0F);
					if( bottomEdge.draw( canvas)) edgeEffects.view.postInvalidateOnAnimation();
					canvas.restoreToCount( restoreCount);
				}
			}

			// As with the bottom edge, the right edge is drawn only when a left edge object
			// exists.
			final OverscrollEffect leftEdge = edgeEffects.leftEdge;
			if( leftEdge != null ) {
				if( !leftEdge.isFinished()) {
					final int restoreCount = canvas.save();
					final int height = edgeEffects.view.getHeight();

					// Rotating by 270 degrees turns the default edge drawing into the left edge.
					canvas.rotate( 270.0F);
					// After the 270-degree turn, translating by -height makes the drawing run up
					// the view's left side across its full height.
					canvas.translate( -height, 0.0F);

					if( leftEdge.draw( canvas)) edgeEffects.view.postInvalidateOnAnimation();
					canvas.restoreToCount( restoreCount);
				}

				final OverscrollEffect rightEdge = edgeEffects.rightEdge;
				if( rightEdge != null && !rightEdge.isFinished()) {
					final int restoreCount = canvas.save();
					canvas.rotate( 90.0F);
					// The right edge is offset by the content width, not the view width.
					canvas.translate( 0.0F, -((FastLayout)edgeEffects.view).contentWidth);
					if( rightEdge.draw( canvas)) edgeEffects.view.postInvalidateOnAnimation();
					canvas.restoreToCount( restoreCount);
				}
			}
		}
	}

	/**
	 * Resolves sibling ids for attachments, reference views and dependsOnId. It scans direct
	 * children linearly, so with duplicate ids the first child wins.
	 */
	public final View findChildById( int id) {
		final int N = getChildCount();
		for( int k = 0; k < N; k++ ) {
			final View child = getChildAt( k);
			if( child.getId() == id ) return child;
		}
		return null;
	}

	/**
	 * Bumping the pass makes the cached measure stale and marks every child as not yet placed.
	 */
	@Override
	public final void forceLayout() {
		layoutPass++;
		super.forceLayout();
	}

	/**
	 * Only ConstraintLayoutParams are created, since onMeasure and onLayout cast every child's
	 * params to that type.
	 */
	@Override
	public final ViewGroup.LayoutParams generateLayoutParams( AttributeSet attrs) {
		return new ConstraintLayoutParams( getContext(), attrs);
	}

	/**
	 * The rectangle includes the view's current translation, truncated to int, so callers such as
	 * requestChildFocus see where the view is drawn.
	 */
	@Override
	public final void getDrawingRect( Rect rect) {
		super.getDrawingRect( rect);
		rect.offset( (int)getTranslationX(), (int)getTranslationY());
	}

	/**
	 * Measures and positions given child. Recursive for attached siblings.
	 */
	public final void layoutChild( View child, ConstraintLayoutParams cl, int widthMode, int heightMode, int layoutPass) {
		// The gone bit 0x2000 is cleared first and set again below for GONE children or empty-text
		// children with flag 0x80. Such children get zero margins and size but still receive a
		// rectangle, so siblings attached to them can resolve their edges.
		int flags = cl.flags & ~0x2000;
		cl.flags = flags;
		final int visibility = child.getVisibility();
		boolean horizontalFlow = true;
		final int childLeftMargin;
		final int childTopMargin;
		final int childBottomMargin;
		final int childRightMargin;
		final boolean valid;
		if( visibility != GONE && ((cl.flags & 0x80) == 0 || !isEmptyText( child)) ) {
			childLeftMargin = cl.leftMargin;
			childTopMargin = cl.topMargin;
			childBottomMargin = cl.bottomMargin;
			childRightMargin = cl.rightMargin;
			valid = true;
		} else {
			flags = cl.flags = flags | 0x2000;
			childLeftMargin = 0;
			childTopMargin = 0;
			childBottomMargin = 0;
			childRightMargin = 0;
			valid = false;
		}
		// Local copies are taken before any target is laid out recursively, so a target that moves
		// the shared frame does not move this child. Inset and reference-view changes also stay
		// local.
		int innerLeft = this.innerLeft;
		int innerTop = this.innerTop;
		int innerRight = this.innerRight;
		int innerBottom = this.innerBottom;
		int availWidth = this.availWidth;
		int availHeight = this.availHeight;
		WindowInsets insets = this.windowInsets;
		final int extraFlags = cl.extraFlags;

		/// Shrink the inner frame by the requested window insets
		if( (0xf0000000 & extraFlags) != 0 ) {
			// Insets are fetched at most once per measure. The top four bits of extraFlags choose
			// left (0x10000000), top (0x20000000), right (0x40000000) and bottom (0x80000000).
			// Example: a top inset of 24 with availHeight 800 gives innerTop + 24 and availHeight
			// 776.
			if( insets == null ) {
				insets = getWindowInsets();
				this.windowInsets = insets;
			}
			if( insets != null ) {
				if( (extraFlags & 0x10000000) != 0 ) {
					final int inset = insets.getSystemWindowInsetLeft();
					innerLeft += inset;
					availWidth -= inset;
				}
				if( (extraFlags & 0x40000000) != 0 ) {
					final int inset = insets.getSystemWindowInsetRight();
					innerRight -= inset;
					availWidth -= inset;
				}
				if( (extraFlags & 0x20000000) != 0 ) {
					final int inset = insets.getSystemWindowInsetTop();
					innerTop += inset;
					availHeight -= inset;
				}
				if( (extraFlags & 0x80000000) != 0 ) {
					final int inset = insets.getSystemWindowInsetBottom();
					innerBottom -= inset;
					availHeight -= inset;
				}
				if( availWidth < 0 ) availWidth = 0;
				if( availHeight < 0 ) availHeight = 0;
			}
		}

		// Bits of anchors: 1 - left, 2 - top, 4 - right, 8 - bottom
		int anchors;

		/// Left edge
		final int leftAttach = cl.leftAttach;
		int left;
		// leftAttach > 0 names a sibling id, -2 uses the window's left inset, -1 means no
		// attachment, and any other value uses the frame's left. Without an attachment, flag 1
		// places the edge at leftPercent of availWidth from the frame's left.
		if( leftAttach != -1 ) {
			if( leftAttach > 0 ) {
				View target = cl.leftTarget;
				// The cached target is reused only while it is still a child of this layout and
				// still carries the attached id; otherwise it is looked up again.
				if( target == null || target.getParent() != this || target.getId() != cl.leftAttach ) {
					target = findChildById( cl.leftAttach);
					cl.leftTarget = target;
				}
				if( target != null ) {
					final ConstraintLayoutParams targetCl = (ConstraintLayoutParams)target.getLayoutParams();
					// The target is placed first so its rectangle is current. Its pass is written
					// only at the end of layoutChild, so an attachment cycle keeps recursing until
					// onMeasure catches the StackOverflowError.
					if( targetCl.layoutPass != layoutPass ) layoutChild( target, targetCl, widthMode, heightMode, layoutPass);
					// Flag 0x10000 aligns with the target's left; otherwise the child starts after
					// the target's right plus its right margin. A gone target has zero margins, so
					// its right is used, and flag 0x400000 instead drops back to the frame's left.
					if( (flags & 0x10000) != 0 ) {
						left = targetCl.left + childLeftMargin;
					} else if( (targetCl.flags & 0x2000) == 0 ) {
						left = targetCl.right + targetCl.rightMargin + childLeftMargin;
					} else if( (flags & 0x400000) == 0 ) {
						left = targetCl.right + childLeftMargin;
					} else {
						left = innerLeft + childLeftMargin;
					}
				} else {
					left = innerLeft + childLeftMargin;
				}
			} else if( leftAttach == -2 ) {
				if( insets == null ) {
					insets = this.windowInsets = getWindowInsets();
				}
				if( insets != null ) {
					left = insets.getSystemWindowInsetLeft() + childLeftMargin;
				} else {
					left = innerLeft + childLeftMargin;
				}
			} else {
				left = innerLeft + childLeftMargin;
			}
			anchors = 1;
		} else if( (flags & 1) == 0 ) {
			left = 0;
			anchors = 0;
		} else {
			left = innerLeft + (int)(availWidth * cl.leftPercent) + childLeftMargin;
			anchors = 1;
		}

		/// Top edge
		final int topAttach = cl.topAttach;
		int top;
		// Mirrors the left edge. Flag 0x40000 aligns with the target's top instead of starting
		// below its bottom plus its bottom margin, and flag 4 uses topPercent.
		if( topAttach != -1 ) {
			if( topAttach > 0 ) {
				View target = cl.topTarget;
				if( target == null || target.getParent() != this || target.getId() != cl.topAttach ) {
					target = findChildById( cl.topAttach);
					cl.topTarget = target;
				}
				if( target == null ) {
					top = innerTop + childTopMargin;
				} else {
					final ConstraintLayoutParams targetCl = (ConstraintLayoutParams)target.getLayoutParams();
					if( targetCl.layoutPass != layoutPass ) layoutChild( target, targetCl, widthMode, heightMode, layoutPass);
					if( (flags & 0x40000) == 0 ) {
						if( (targetCl.flags & 0x2000) == 0 ) {
							top = targetCl.bottom + targetCl.bottomMargin + childTopMargin;
						} else if( (flags & 0x400000) != 0 ) {
							top = innerTop + childTopMargin;
						} else {
							top = targetCl.top + childTopMargin;
						}
					} else {
						top = targetCl.top + childTopMargin;
					}
				}
			} else if( topAttach != -2 ) {
				top = innerTop + childTopMargin;
			} else {
				if( insets == null ) {
					insets = this.windowInsets = getWindowInsets();
				}
				if( insets == null ) {
					top = innerTop + childTopMargin;
				} else {
					top = insets.getSystemWindowInsetTop() + childTopMargin;
				}
			}
			anchors |= 2;
		} else if( (flags & 4) == 0 ) {
			// Without a top rule the top is a placeholder that the bottom-edge step turns into a
			// marker; anchors keeps bit 2 clear.
			top = 0;
		} else {
			top = innerTop + (int)(availHeight * cl.topPercent) + childTopMargin;
			anchors |= 2;
		}

		/// Right edge
		final int rightAttach = cl.rightAttach;
		int right;
		// Each path that produces an edge ends by breaking out of resolved. A missing target, no
		// insets, a gone target with flag 0x400000 or an unknown value breaks out of fallback
		// instead. Attachment -3 uses contentWidth as reached so far. Example: target left 300
		// with left margin 8 and child right margin 4 give right = 292 - 4 = 288.
		if( rightAttach != -1 ) {
			resolved: {
				fallback: {
					int edge;
					if( rightAttach > 0 ) {
						View target = cl.rightTarget;
						if( target == null || target.getParent() != this || target.getId() != cl.rightAttach ) {
							target = findChildById( cl.rightAttach);
							cl.rightTarget = target;
						}
						if( target == null ) break fallback;
						final ConstraintLayoutParams targetCl = (ConstraintLayoutParams)target.getLayoutParams();
						if( targetCl.layoutPass != layoutPass ) layoutChild( target, targetCl, widthMode, heightMode, layoutPass);
						// Flag 0x20000 aligns with the target's right; otherwise the child ends
						// before the target's left minus its left margin.
						if( (flags & 0x20000) == 0 ) {
							if( (targetCl.flags & 0x2000) == 0 ) {
								edge = targetCl.left - targetCl.leftMargin;
							} else {
								if( (flags & 0x400000) != 0 ) break fallback;
								edge = targetCl.left;
							}
						} else {
							edge = targetCl.right;
						}
					} else if( rightAttach == -2 ) {
						if( insets == null ) {
							insets = this.windowInsets = getWindowInsets();
						}
						if( insets == null ) break fallback;
						edge = innerRight - insets.getSystemWindowInsetRight();
					} else {
						if( rightAttach != -3 ) break fallback;
						edge = contentWidth;
					}
					right = edge - childRightMargin;
					anchors |= 4;
					break resolved;
				}
				// With an unbounded width, a right attachment that cannot be resolved anchors the
				// child on the left instead, unless the left edge is anchored already.
				if( innerRight == Integer.MIN_VALUE ) {
					if( (anchors & 1) == 0 ) left = innerLeft + childLeftMargin;
					anchors |= 1;
					right = Integer.MIN_VALUE;
				} else {
					// With a bounded frame, the fallback right edge is the frame's right minus the
					// right margin.
					right = innerRight - childRightMargin;
					anchors |= 4;
				}
			}
			// When only the right edge is anchored, left becomes Integer.MIN_VALUE, which later
			// means left is derived from right and the measured width.
			if( cl.leftAttach == -1 && (flags & 1) == 0 && (anchors & 1) == 0 ) left = Integer.MIN_VALUE;
		} else if( (flags & 2) == 0 ) {
			// With neither horizontal rule, left becomes the gravity marker Integer.MAX_VALUE. The
			// exception is an unbounded width without horizontal reference gravity: there the
			// child is pinned to the frame's left. right = Integer.MIN_VALUE means right is later
			// set to left plus the measured width.
			if( cl.leftAttach == -1 && (flags & 1) == 0 ) {
				if( innerRight == Integer.MIN_VALUE && (cl.referenceId <= 0 || (cl.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) ) {
					anchors |= 1;
					right = Integer.MIN_VALUE;
					left = innerLeft + childLeftMargin;
				} else {
					right = Integer.MIN_VALUE;
					left = Integer.MAX_VALUE;
				}
			} else {
				right = Integer.MIN_VALUE;
			}
		} else {
			// Flag 2 places the right edge at rightPercent of availWidth from the frame's left,
			// minus the right margin.
			right = innerLeft + (int)(availWidth * cl.rightPercent) - childRightMargin;
			anchors |= 4;
			if( cl.leftAttach == -1 && (flags & 1) == 0 ) left = Integer.MIN_VALUE;
		}

		/// Bottom edge
		final int bottomAttach = cl.bottomAttach;
		int bottom;
		// Mirrors the right edge with topMargin, 0x80000 for aligning with the target's bottom, -3
		// for contentHeight and bottomPercent under flag 8.
		if( bottomAttach != -1 ) {
			resolved: {
				fallback: {
					int edge;
					if( bottomAttach > 0 ) {
						View target = cl.bottomTarget;
						if( target == null || target.getParent() != this || target.getId() != cl.bottomAttach ) {
							target = findChildById( cl.bottomAttach);
							cl.bottomTarget = target;
						}
						if( target == null ) break fallback;
						final ConstraintLayoutParams targetCl = (ConstraintLayoutParams)target.getLayoutParams();
						if( targetCl.layoutPass != layoutPass ) layoutChild( target, targetCl, widthMode, heightMode, layoutPass);
						if( (flags & 0x80000) == 0 ) {
							if( (targetCl.flags & 0x2000) == 0 ) {
								edge = targetCl.top - targetCl.topMargin;
							} else {
								if( (flags & 0x400000) != 0 ) break fallback;
								edge = targetCl.top;
							}
						} else {
							edge = targetCl.bottom;
						}
					} else if( bottomAttach == -2 ) {
						if( insets == null ) {
							insets = getWindowInsets();
							this.windowInsets = insets;
						}
						if( insets == null ) break fallback;
						edge = innerBottom - insets.getSystemWindowInsetBottom();
					} else {
						if( bottomAttach != -3 ) break fallback;
						edge = contentHeight;
					}
					bottom = edge - childBottomMargin;
					anchors |= 8;
					break resolved;
				}
				// With an unbounded height, an unresolved bottom anchors the top to the frame
				// instead, unless the top is already anchored.
				if( innerBottom == Integer.MIN_VALUE ) {
					if( (anchors & 2) == 0 ) {
						top = innerTop + childTopMargin;
						anchors |= 2;
					}
					bottom = Integer.MIN_VALUE;
				} else {
					bottom = innerBottom - childBottomMargin;
					anchors |= 8;
				}
			}
			if( cl.topAttach == -1 && (flags & 4) == 0 && (anchors & 2) == 0 ) top = Integer.MIN_VALUE;
		} else if( (flags & 8) == 0 ) {
			if( cl.topAttach == -1 && (flags & 4) == 0 ) {
				// Same rule as the horizontal case: the gravity marker is used unless the height
				// is unbounded and there is no vertical reference gravity, in which case the child
				// is pinned to the frame's top.
				if( innerBottom != Integer.MIN_VALUE || cl.referenceId > 0 && (cl.gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0 ) {
					bottom = Integer.MIN_VALUE;
					top = Integer.MAX_VALUE;
				} else {
					top = innerTop + childTopMargin;
					anchors |= 2;
					bottom = Integer.MIN_VALUE;
				}
			} else {
				bottom = Integer.MIN_VALUE;
			}
		} else {
			bottom = innerTop + (int)(availHeight * cl.bottomPercent) - childBottomMargin;
			anchors |= 8;
			if( cl.topAttach == -1 && (flags & 4) == 0 ) top = Integer.MIN_VALUE;
		}

		// extraFlags bit 0x800000 links the spec and the placement by factors. Anchored spans are
		// multiplied by inverseRatio before measuring, and measured sizes by ratio when
		// positioning.
		final boolean useRatio = (extraFlags & 0x800000) != 0;

		final int childMeasuredWidth;
		final int childMeasuredHeight;
		if( valid ) {
			final int childWidthMeasureSpec;
			// With both horizontal edges anchored, the width is the span. A span below a positive
			// minWidth drops the right anchor so the child grows rightward from left. Example:
			// left 100, right 130 and minWidth 48 give width 48 and later right 148.
			if( (anchors & 5) == 5 ) {
				int childWidth = right - left;
				final int maxWidth = cl.maxWidth;
				if( childWidth <= maxWidth ) {
					final int minWidth = cl.minWidth;
					if( childWidth < minWidth ) {
						if( minWidth > 0 ) {
							anchors &= ~4;
							childWidth = minWidth;
							right = Integer.MIN_VALUE;
						} else {
							childWidth = minWidth;
						}
					}
				} else {
					childWidth = maxWidth;
				}
				// With the ratio flag, a span of 200 and inverseRatio 0.5 give an exact spec of
				// 100.
				childWidthMeasureSpec = combineMeasureSpec( useRatio ? (int)(childWidth * cl.inverseRatio + 0.5F) : childWidth, View.MeasureSpec.EXACTLY);
			} else {
				childWidthMeasureSpec = makeWidthSpec( child, cl, availWidth, widthMode, childLeftMargin + childRightMargin, flags, extraFlags, innerLeft,
						innerRight);
			}
			final int childHeightMeasureSpec;
			// Same as the width: both vertical edges anchored give an exact height, and a positive
			// minHeight above the span drops the bottom anchor.
			if( (anchors & 0xa) == 10 ) {
				int childHeight = bottom - top;
				final int maxHeight = cl.maxHeight;
				if( childHeight <= maxHeight ) {
					final int minHeight = cl.minHeight;
					if( childHeight < minHeight ) {
						if( minHeight > 0 ) {
							anchors &= ~8;
							childHeight = minHeight;
							bottom = Integer.MIN_VALUE;
						} else {
							childHeight = minHeight;
						}
					}
				} else {
					childHeight = maxHeight;
				}
				childHeightMeasureSpec = combineMeasureSpec( useRatio ? (int)(childHeight * cl.inverseRatio + 0.5F) : childHeight, View.MeasureSpec.EXACTLY);
			} else {
				childHeightMeasureSpec = makeHeightSpec( child, cl, availHeight, heightMode, childTopMargin + childBottomMargin, flags, extraFlags, innerTop,
						innerBottom);
			}
			// measureChild may still replace one spec by deriving it from the other axis under
			// flags 0x100000 and 0x200000.
			measureChild( child, cl, flags, availWidth, childWidthMeasureSpec, availHeight, childHeightMeasureSpec);
			childMeasuredWidth = child.getMeasuredWidth();
			childMeasuredHeight = child.getMeasuredHeight();
			// With the ratio flag, anchored spans are reset to the measured size so the stored
			// rectangle matches the child.
			if( useRatio ) {
				if( (anchors & 5) == 5 ) right = left + childMeasuredWidth;
				if( (anchors & 0xa) == 10 ) bottom = top + childMeasuredHeight;
			}
		} else {
			childMeasuredWidth = 0;
			childMeasuredHeight = 0;
		}

		final int gravity = cl.gravity;

		/// Drop the anchors when the view this child depends on is missing or gone
		final int dependsOnId = cl.dependsOnId;
		// If the view it depends on is missing or GONE, the anchors of that axis are dropped and
		// gravity places the child.
		if( dependsOnId != -1 ) {
			final View targetView = findChildById( dependsOnId);
			if( targetView == null || targetView.getVisibility() == GONE ) {
				// Only axes that have an attachment or a percent flag are cleared (bits 3
				// horizontally, 0xc vertically). Clearing sets the markers that route positioning
				// through gravity.
				if( (flags & 3) != 0 || cl.leftAttach != -1 || cl.rightAttach != -1 ) {
					right = Integer.MIN_VALUE;
					left = Integer.MAX_VALUE;
				}
				if( (flags & 0xc) != 0 || cl.topAttach != -1 || cl.bottomAttach != -1 ) {
					top = Integer.MAX_VALUE;
					bottom = Integer.MIN_VALUE;
				}
			}
		}

		/// Gravity is applied inside the bounds of the reference view
		if( cl.referenceId > 0 ) {
			// The reference view is revalidated like attachment targets and laid out first. Only a
			// visible reference replaces the local frame, so gravity then works inside the
			// reference's rectangle.
			View refView = cl.referenceTarget;
			if( refView == null || refView.getParent() != this || refView.getId() != cl.referenceId ) {
				refView = findChildById( cl.referenceId);
				cl.referenceTarget = refView;
			}
			if( refView != null && refView.getVisibility() != GONE ) {
				final ConstraintLayoutParams refClp = (ConstraintLayoutParams)refView.getLayoutParams();
				if( refClp.layoutPass != layoutPass ) layoutChild( refView, refClp, widthMode, heightMode, layoutPass);
				final int currentFlags = cl.flags;
				// With no stretch bits both axes use the reference bounds; 0x100 selects only the
				// horizontal axis and 0x200 only the vertical one.
				final int stretch = currentFlags & 0x300;
				if( stretch == 0 || (currentFlags & 0x100) != 0 ) {
					innerLeft = refClp.left;
					innerRight = refClp.right;
				}
				if( stretch == 0 || (currentFlags & 0x200) != 0 ) {
					innerTop = refClp.top;
					innerBottom = refClp.bottom;
				}
			}
		}

		// extraFlags bit 0x8000000 makes gravity placement ignore margins.
		final boolean forbidGravity = (extraFlags & 0x8000000) != 0;

		/// Position unresolved edges by gravity or by the opposite edge
		int childLeft;
		// When both axes are gravity-placed, left keeps its marker and only childLeft carries the
		// result; right is then derived from childLeft below.
		if( left == Integer.MAX_VALUE && top == Integer.MAX_VALUE ) {
			childLeft = computeHorizontalPosition( cl, gravity, childMeasuredWidth, innerLeft, innerRight, valid, useRatio, forbidGravity);
			top = computeVerticalPosition( cl, gravity, childMeasuredHeight, innerTop, innerBottom, valid, useRatio, forbidGravity);
		} else {
			if( left == Integer.MAX_VALUE ) {
				left = computeHorizontalPosition( cl, gravity, childMeasuredWidth, innerLeft, innerRight, valid, useRatio, forbidGravity);
				childLeft = left;
			} else if( left == Integer.MIN_VALUE ) {
				childLeft = right - (useRatio ? (int)(childMeasuredWidth * cl.ratio + 0.5F) : childMeasuredWidth);
				right = childLeft + childMeasuredWidth;
			} else {
				childLeft = left;
			}
			if( top == Integer.MAX_VALUE ) {
				top = computeVerticalPosition( cl, gravity, childMeasuredHeight, innerTop, innerBottom, valid, useRatio, forbidGravity);
			} else if( top == Integer.MIN_VALUE ) {
				final int height;
				if( useRatio ) {
					height = (int)(childMeasuredHeight * cl.ratio + 0.5F);
				} else {
					height = childMeasuredHeight;
				}
				top = bottom - height;
				bottom = top + childMeasuredHeight;
			}
		}
		// Any edge still unresolved follows from the placed edge and the measured size.
		if( right == Integer.MIN_VALUE ) right = childLeft + childMeasuredWidth;
		if( bottom == Integer.MIN_VALUE ) bottom = top + childMeasuredHeight;

		if( valid ) {
			/// Flow: wrap to the next row when the child doesn't fit
			if( (flags & 0x800000) != 0 ) {
				flags |= 0x1000000;
				if( availWidth > 0 && innerRight - innerLeft < childMeasuredWidth ) {
					childLeft = (this.innerLeft = this.startLeft) + childLeftMargin;
					right = childLeft + childMeasuredWidth;
					final int flowBottom = this.flowBottom;
					top = flowBottom + childTopMargin;
					this.innerTop = flowBottom;
					bottom = top + childMeasuredHeight;
				}
				// flowBottom keeps the lowest outer bottom in the current row so the next wrap
				// clears every child in it.
				final int maxBottom = bottom + childBottomMargin;
				if( maxBottom > this.flowBottom ) this.flowBottom = maxBottom;
			}
			final int outerRight;
			if( right != Integer.MIN_VALUE ) {
				// contentWidth grows to this child's outer right edge; a gone child still counts
				// at its collapsed position.
				outerRight = right + childRightMargin;
				if( outerRight > contentWidth ) contentWidth = outerRight;
			} else {
				outerRight = 0;
			}
			final int outerBottom;
			if( bottom != Integer.MIN_VALUE ) {
				outerBottom = bottom + childBottomMargin;
				if( outerBottom > contentHeight ) contentHeight = outerBottom;
			} else {
				outerBottom = 0;
			}

			/// Shift the inner frame for the following children
			if( (flags & ~0x7fffff) != 0 ) {
				// 0x10000000 resets the horizontal frame to its starting bounds.
				if( (flags & 0x10000000) != 0 ) {
					this.innerRight = startRight;
					this.innerLeft = this.startLeft;
					horizontalFlow = false;
				} else if( (flags & 0x4000000) != 0 ) {
					if( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT &&
					    (cl.leftAttach != -1 || (flags & 1) != 0 || cl.rightAttach == -1 && (flags & 2) == 0) ) {
						this.innerLeft = this.startLeft;
					} else {
						this.innerRight = startRight;
					}
					horizontalFlow = false;
				} else if( (flags & 0x1000000) != 0 ) {
					if( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT &&
					    (cl.leftAttach != -1 || (flags & 1) != 0 || cl.rightAttach == -1 && (flags & 2) == 0) ) {
						this.innerLeft = outerRight;
					} else {
						this.innerRight = childLeft - childLeftMargin;
					}
					// 0x80000000 also subtracts the outer width from availWidth: 600 - (8 + 100 +
					// 8) = 484.
					if( (flags & 0x80000000) != 0 && (this.availWidth -= cl.leftMargin + childMeasuredWidth + cl.rightMargin) < 0 ) {
						this.availWidth = 0;
					}
				} else {
					horizontalFlow = false;
				}
				// Vertical versions of the same choices: 0x20000000 resets the axis, 0x8000000
				// resets the child's side, and 0x2000000 consumes height above or below the child.
				if( (flags & 0x20000000) != 0 ) {
					this.innerBottom = startBottom;
					this.innerTop = this.startTop;
				} else if( (flags & 0x8000000) != 0 ) {
					if( (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM &&
					    (cl.topAttach != -1 || (flags & 4) != 0 || cl.bottomAttach == -1 && (flags & 8) == 0) ) {
						this.innerTop = this.startTop;
					} else {
						this.innerBottom = startBottom;
					}
				} else if( (flags & 0x2000000) != 0 ) {
					if( (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM &&
					    (cl.topAttach != -1 || (flags & 4) != 0 || cl.bottomAttach == -1 && (flags & 8) == 0) ) {
						this.innerTop = outerBottom;
					} else {
						this.innerBottom = top - childTopMargin;
					}
					if( (flags & 0x80000000) != 0 && (this.availHeight -= childMeasuredHeight + cl.topMargin + cl.bottomMargin) < 0 ) {
						this.availHeight = 0;
					}
				}
				// 0x40000000 wraps the frame. After horizontal consumption, once innerLeft gets
				// within 2 of startLeft + availWidth (0 + 300 with innerLeft 299), it returns to
				// startLeft and the next row starts below this child. Right-side children wrap
				// when innerRight passes innerLeft - 2.
				if( (flags & 0x40000000) != 0 ) {
					if( horizontalFlow ) {
						if( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT &&
						    (cl.leftAttach != -1 || (flags & 1) != 0 || cl.rightAttach == -1 && (flags & 2) == 0) ) {
							final int currentLeft = this.innerLeft;
							final int startLeft = this.startLeft;
							if( currentLeft >= startLeft + availWidth - 2 ) {
								this.innerLeft = startLeft;
								if( (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM &&
								    (cl.topAttach != -1 || (flags & 4) != 0 || cl.bottomAttach == -1 && (flags & 8) == 0) ) {
									this.innerTop = outerBottom;
								} else {
									this.innerBottom = top + childTopMargin;
								}
							}
						} else if( this.innerRight <= this.innerLeft - 2 ) {
							this.innerRight = startRight;
							if( (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM &&
							    (cl.topAttach != -1 || (flags & 4) != 0 || cl.bottomAttach == -1 && (flags & 8) == 0) ) {
								this.innerTop = outerBottom;
							} else {
								this.innerBottom = top + childTopMargin;
							}
						}
					} else if( (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM &&
					           (cl.topAttach != -1 || (flags & 4) != 0 || cl.bottomAttach == -1 && (flags & 8) == 0) ) {
						final int currentTop = this.innerTop;
						final int startTop = this.startTop;
						if( currentTop >= startTop + availHeight - 2 ) {
							this.innerTop = startTop;
							if( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT &&
							    (cl.leftAttach != -1 || (flags & 1) != 0 || cl.rightAttach == -1 && (flags & 2) == 0) ) {
								this.innerLeft = outerRight;
							} else {
								this.innerRight = childLeft + childLeftMargin;
							}
						}
					} else if( this.innerBottom <= this.innerTop - 2 ) {
						this.innerBottom = startBottom;
						if( (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT &&
						    (cl.leftAttach != -1 || (flags & 1) != 0 || cl.rightAttach == -1 && (flags & 2) == 0) ) {
							this.innerLeft = outerRight;
						} else {
							this.innerRight = childLeft + childLeftMargin;
						}
					}
				}
			}
		}

		// The rectangle is stored for onLayout and for siblings that attach to this child; writing
		// the pass marks the child as placed.
		cl.left = childLeft;
		cl.right = right;
		cl.top = top;
		cl.bottom = bottom;
		cl.layoutPass = layoutPass;
	}

	/**
	 * Measures a child which is not weighted, advancing the flow position or growing the content size.
	 */
	public final void measureFlowChild( View child, ConstraintLayoutParams cl, int availWidth, int widthMode, int availHeight, int heightMode) {
		int flags = cl.flags & ~0x2000;
		cl.flags = flags;
		final int visibility = child.getVisibility();
		int childMeasuredWidth = 0;
		final boolean valid;
		final int childLeftMargin;
		final int childTopMargin;
		final int childBottomMargin;
		final int childRightMargin;
		if( visibility != GONE && ((cl.flags & 0x80) == 0 || !isEmptyText( child)) ) {
			childLeftMargin = cl.leftMargin;
			childTopMargin = cl.topMargin;
			childBottomMargin = cl.bottomMargin;
			childRightMargin = cl.rightMargin;
			valid = true;
		} else {
			flags = cl.flags = flags | 0x2000;
			valid = false;
			childLeftMargin = 0;
			childTopMargin = 0;
			childBottomMargin = 0;
			childRightMargin = 0;
		}
		// Only the frame's current bounds are read; measureFlowChild itself moves just innerLeft
		// and innerTop, and only through its stacking flags.
		final int innerLeft = this.innerLeft;
		final int innerTop = this.innerTop;
		final int innerRight = this.innerRight;
		final int innerBottom = this.innerBottom;
		final int childMeasuredHeight;
		if( valid ) {
			final int extraFlags = cl.extraFlags;
			measureChild( child, cl, flags, availWidth,
			              makeWidthSpec( child, cl, availWidth, widthMode, childLeftMargin + childRightMargin, flags, extraFlags, innerLeft, innerRight),
			              availHeight,
			              makeHeightSpec( child, cl, availHeight, heightMode, childTopMargin + childBottomMargin, flags, extraFlags, innerTop, innerBottom));
			childMeasuredWidth = child.getMeasuredWidth();
			childMeasuredHeight = child.getMeasuredHeight();
		} else {
			childMeasuredHeight = 0;
		}
		// right and bottom temporarily hold the measured size, not coordinates. The positioning
		// loop in onMeasure turns them into a rectangle.
		cl.right = childMeasuredWidth;
		cl.bottom = childMeasuredHeight;

		final int childSizeX = childLeftMargin + childMeasuredWidth + childRightMargin;
		// Flag 0x400 stacks horizontally by advancing innerLeft by the outer width (innerLeft 16,
		// margins 4 + 4, width 100 give 124). Without it, only contentWidth grows to cover the
		// child from startLeft.
		if( (flags & 0x400) != 0 ) {
			this.innerLeft += childSizeX;
		} else {
			final int extent = startLeft + childSizeX;
			if( extent > contentWidth ) contentWidth = extent;
		}
		final int childSizeY = childTopMargin + childMeasuredHeight + childBottomMargin;
		// Flag 0x800 stacks vertically the same way; otherwise only contentHeight grows.
		if( (flags & 0x800) != 0 ) {
			this.innerTop += childSizeY;
		} else {
			final int extent = startTop + childSizeY;
			if( extent > contentHeight ) contentHeight = extent;
		}
	}

	@Override
	public final WindowInsets onApplyWindowInsets( WindowInsets insets) {
		// Only a pass that actually read insets is invalidated; forceLayout bumps the pass so
		// nothing cached is reused.
		if( windowInsets != null ) forceLayout();
		return super.onApplyWindowInsets( insets);
	}

	@Override
	public final boolean onInterceptTouchEvent( MotionEvent event) {
		final TouchInterceptor touchInterceptor = this.touchInterceptor;
		if( touchInterceptor != null ) return touchInterceptor.interceptTouchEvent( event);
		return false;
	}

	/**
	 * Applies rectangles computed during onMeasure. Children marked gone (0x2000) are not laid out
	 * and keep their previous bounds.
	 */
	@Override
	public final void onLayout( boolean changed, int l, int t, int r, int b) {
		final int N = getChildCount();
		for( int k = 0; k < N; k++ ) {
			final View child = getChildAt( k);
			final ConstraintLayoutParams cl = (ConstraintLayoutParams)child.getLayoutParams();
			if( (cl.flags & 0x2000) == 0 ) {
				child.layout( cl.left, cl.top, cl.right, cl.bottom);
			}
		}
	}

	@Override
	public final void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = View.MeasureSpec.getSize( widthMeasureSpec);
		final int heightSize = View.MeasureSpec.getSize( heightMeasureSpec);
		final int widthMode = View.MeasureSpec.getMode( widthMeasureSpec);
		final int heightMode = View.MeasureSpec.getMode( heightMeasureSpec);
		final int layoutPass = this.layoutPass;

		/// Reuse the last result if nothing changed
		if( layoutPass == this.lastMeasuredPass ) {
			if( widthMeasureSpec == this.lastWidthSpec && heightMeasureSpec == this.lastHeightSpec ) {
				setMeasuredDimension( this.cachedWidth, this.cachedHeight);
				return;
			}
			// An exact spec equal to the cached size is also accepted, for example a previous
			// AT_MOST 500 that resolved to 500 followed by EXACTLY 500.
			if( widthMode == View.MeasureSpec.EXACTLY ) {
				final int cachedWidth = this.cachedWidth;
				if( widthSize == cachedWidth && heightMode == View.MeasureSpec.EXACTLY ) {
					final int cachedHeight = this.cachedHeight;
					if( heightSize == cachedHeight ) {
						setMeasuredDimension( cachedWidth, cachedHeight);
						return;
					}
				}
			}
			// Otherwise the pass is bumped so every child's stored pass is stale and all children
			// are measured again.
			this.layoutPass = layoutPass + 1;
		}
		final int pLeft = getPaddingLeft();
		final int pRight = getPaddingRight();
		final int pTop = getPaddingTop();
		final int pBottom = getPaddingBottom();
		int innerBottom = Integer.MIN_VALUE;

		int availWidth;
		int childWidthMode;
		// An UNSPECIFIED axis gets availWidth 0 and children UNSPECIFIED; bounded axes give
		// children AT_MOST the space inside the padding.
		if( widthMode == View.MeasureSpec.UNSPECIFIED ) {
			availWidth = 0;
			childWidthMode = View.MeasureSpec.UNSPECIFIED;
		} else {
			final int width = widthSize - pLeft - pRight;
			availWidth = width < 0 ? 0 : width;
			childWidthMode = View.MeasureSpec.AT_MOST;
		}
		int availHeight;
		int childHeightMode;
		if( heightMode == View.MeasureSpec.UNSPECIFIED ) {
			availHeight = 0;
			childHeightMode = View.MeasureSpec.UNSPECIFIED;
		} else {
			final int height = heightSize - pTop - pBottom;
			availHeight = height < 0 ? 0 : height;
			childHeightMode = View.MeasureSpec.AT_MOST;
		}
		int innerRight;
		// Integer.MIN_VALUE marks an unbounded right edge. A bounded edge is never left of the
		// left padding.
		if( widthMode != View.MeasureSpec.AT_MOST && widthMode != View.MeasureSpec.EXACTLY ) {
			innerRight = Integer.MIN_VALUE;
		} else {
			innerRight = widthSize - pRight;
			if( innerRight < pLeft ) innerRight = pLeft;
		}
		if( heightMode == View.MeasureSpec.AT_MOST || heightMode == View.MeasureSpec.EXACTLY ) {
			innerBottom = heightSize - pBottom;
			if( innerBottom < pTop ) innerBottom = pTop;
		}
		final int pass = this.layoutPass;
		final int suggestedMinimumWidth = getSuggestedMinimumWidth();
		int suggestedMinimumHeight = getSuggestedMinimumHeight();
		// Content extents start from the suggested minimum minus the far padding, which is added
		// back at the end. With an exact spec they start at no less than availWidth or
		// availHeight, so -3 attachments and gravity see the given size.
		if( (contentWidth = suggestedMinimumWidth - pRight) < 0 ) contentWidth = 0;
		if( (contentHeight = suggestedMinimumHeight - pBottom) < 0 ) contentHeight = 0;
		flowBottom = pTop;
		if( widthMode == View.MeasureSpec.EXACTLY && availWidth > contentWidth ) contentWidth = availWidth;
		if( heightMode == View.MeasureSpec.EXACTLY && availHeight > contentHeight ) contentHeight = availHeight;

		/// Reset the inner frame
		this.innerLeft = pLeft;
		this.innerTop = pTop;
		this.innerRight = innerRight;
		this.innerBottom = innerBottom;
		this.startLeft = pLeft;
		this.startTop = pTop;
		this.startRight = innerRight;
		this.startBottom = innerBottom;
		this.availWidth = availWidth;
		this.availHeight = availHeight;
		// Cleared so each measure reads the insets again through getWindowInsets.
		this.windowInsets = null;

		// Weighted children are handled before all others in two phases. Children without flag
		// 0x1000 are measured and stacked by measureFlowChild, while children with it are counted
		// per stacking axis. The space left over is then shared among the weighted ones.
		final ArrayList<View> weightedChildren = this.weightedChildren;
		if( weightedChildren != null ) {
			final int count = weightedChildren.size();
			int childWeightedWidth;
			int childWeightedHeight;
			if( count > 0 ) {
				// When the first listed child has flag 0x4000, the first phase walks the list in
				// reverse.
				if( (((ConstraintLayoutParams)weightedChildren.get( 0).getLayoutParams()).flags & 0x4000) != 0 ) {
					childWeightedWidth = 0;
					childWeightedHeight = 0;
					for( int k = count - 1; k >= 0; k-- ) {
						final View child = weightedChildren.get( k);
						final ConstraintLayoutParams cl = (ConstraintLayoutParams)child.getLayoutParams();
						final int flags = cl.flags;
						// Weighted children are not measured here; they are only marked gone or
						// counted on each axis they stack on.
						if( (flags & 0x1000) == 0 ) {
							measureFlowChild( child, cl, availWidth, childWidthMode, availHeight, childHeightMode);
						} else if( child.getVisibility() != GONE && ((cl.flags & 0x80) == 0 || !isEmptyText( child)) ) {
							cl.flags = flags & ~0x2000;
							if( (flags & 0x800) != 0 ) childWeightedHeight++;
							if( (flags & 0x400) != 0 ) childWeightedWidth++;
						} else {
							cl.flags = flags & ~0x2000 | 0x2000;
						}
					}
				} else {
					childWeightedWidth = 0;
					childWeightedHeight = 0;
					for( int k = 0; k < count; k++ ) {
						final View child = weightedChildren.get( k);
						final ConstraintLayoutParams cl = (ConstraintLayoutParams)child.getLayoutParams();
						final int flags = cl.flags;
						if( (flags & 0x1000) == 0 ) {
							measureFlowChild( child, cl, availWidth, childWidthMode, availHeight, childHeightMode);
						} else if( child.getVisibility() != GONE && ((cl.flags & 0x80) == 0 || !isEmptyText( child)) ) {
							cl.flags = flags & ~0x2000;
							if( (flags & 0x800) != 0 ) childWeightedHeight++;
							if( (flags & 0x400) != 0 ) childWeightedWidth++;
						} else {
							cl.flags = flags & ~0x2000 | 0x2000;
						}
					}
				}
			} else {
				childWeightedWidth = 0;
				childWeightedHeight = 0;
			}

			/// Weighted pass for children that share the remaining space
			final int usedWidth = this.innerLeft - pLeft;
			final int usedHeight = this.innerTop - pTop;
			int extraSpaceWidth = availWidth - usedWidth;
			int extraSpaceHeight = availHeight - usedHeight;
			if( extraSpaceWidth < 0 ) extraSpaceWidth = 0;
			if( extraSpaceHeight < 0 ) extraSpaceHeight = 0;
			// Counts are floored at 1 before dividing. Example: availWidth 600, 200 used and two
			// width-weighted children give 200 per unit, so flexWeight 1.0 with no margins
			// measures 200.
			if( childWeightedWidth <= 0 ) childWeightedWidth = 1;
			if( childWeightedHeight <= 0 ) childWeightedHeight = 1;
			final float weightedWidth = (float)extraSpaceWidth / childWeightedWidth;
			final float weightedHeight = (float)extraSpaceHeight / childWeightedHeight;
			if( childWeightedHeight > 0 || childWeightedWidth > 0 ) {
				for( int k = 0; k < count; k++ ) {
					final View child = weightedChildren.get( k);
					final ConstraintLayoutParams cl = (ConstraintLayoutParams)child.getLayoutParams();
					final int currentFlags = cl.flags;
					if( (currentFlags & 0x1000) != 0 ) {
						int flags = currentFlags & ~0x2000;
						cl.flags = flags;
						final int childBottomMargin;
						final int childTopMargin;
						final int childLeftMargin;
						final int childRightMargin;
						final boolean valid;
						if( child.getVisibility() != GONE && ((cl.flags & 0x80) == 0 || !isEmptyText( child)) ) {
							childLeftMargin = cl.leftMargin;
							childTopMargin = cl.topMargin;
							childBottomMargin = cl.bottomMargin;
							childRightMargin = cl.rightMargin;
							valid = true;
						} else {
							flags |= 0x2000;
							cl.flags = flags;
							valid = false;
							childRightMargin = 0;
							childLeftMargin = 0;
							childTopMargin = 0;
							childBottomMargin = 0;
						}
						final int innerLeft = this.innerLeft;
						final int innerTop = this.innerTop;
						final int currentInnerRight = this.innerRight;
						final int currentInnerBottom = this.innerBottom;
						final int childMeasuredWidth;
						final int childMeasuredHeight;
						if( valid ) {
							final int extraFlags = cl.extraFlags;
							final int childWidthMeasureSpec;
							// A weighted size applies only on a bounded, non-zero axis the child
							// stacks on. Its spec uses the parent's own mode, so an EXACTLY parent
							// yields exact weighted sizes; other cases use makeWidthSpec.
							if( childWidthMode != View.MeasureSpec.UNSPECIFIED && availWidth != 0 && (flags & 0x400) != 0 ) {
								int childWidth = (int)(cl.flexWeight * weightedWidth + 0.5F) - childLeftMargin - childRightMargin;
								final int maxWidth = cl.maxWidth;
								if( childWidth <= maxWidth ) {
									final int minWidth = cl.minWidth;
									if( childWidth < minWidth ) childWidth = minWidth;
								} else {
									childWidth = maxWidth;
								}
								childWidthMeasureSpec = combineMeasureSpec( childWidth, widthMode);
							} else {
								childWidthMeasureSpec = makeWidthSpec( child, cl, availWidth, childWidthMode, childLeftMargin + childRightMargin, flags,
										extraFlags, innerLeft, currentInnerRight);
							}
							final int childHeightMeasureSpec;
							if( childHeightMode != View.MeasureSpec.UNSPECIFIED && availHeight != 0 && (flags & 0x800) != 0 ) {
								int childHeight = (int)(cl.flexWeight * weightedHeight + 0.5F) - childTopMargin - childBottomMargin;
								final int maxHeight = cl.maxHeight;
								if( childHeight <= maxHeight ) {
									// In this branch the weighted height is clamped to between 0
									// and maxHeight; minHeight is not applied.
									if( childHeight < 0 ) childHeight = 0;
								} else {
									childHeight = maxHeight;
								}
								childHeightMeasureSpec = combineMeasureSpec( childHeight, heightMode);
							} else {
								childHeightMeasureSpec = makeHeightSpec( child, cl, availHeight, childHeightMode, childTopMargin + childBottomMargin, flags,
										extraFlags, innerTop, currentInnerBottom);
							}
							measureChild( child, cl, flags, availWidth, childWidthMeasureSpec, availHeight, childHeightMeasureSpec);
							childMeasuredWidth = child.getMeasuredWidth();
							childMeasuredHeight = child.getMeasuredHeight();
						} else {
							childMeasuredWidth = 0;
							childMeasuredHeight = 0;
						}
						// As in measureFlowChild, right and bottom keep sizes until the
						// positioning loop below.
						cl.right = childMeasuredWidth;
						cl.bottom = childMeasuredHeight;
						// A child that doesn't stack on an axis still widens the content on that
						// axis from startLeft or startTop.
						if( (flags & 0x400) == 0 ) {
							final int extent = startLeft + (childLeftMargin + childMeasuredWidth + childRightMargin);
							if( extent > contentWidth ) contentWidth = extent;
						}
						if( (flags & 0x800) == 0 ) {
							final int extent = startTop + (childTopMargin + childMeasuredHeight + childBottomMargin);
							if( extent > contentHeight ) contentHeight = extent;
						}
					}
				}
			}
			// The flow position after stacking may reach past every single child, so it also
			// bounds the content.
			final int flowRight = this.innerLeft;
			if( flowRight > contentWidth ) contentWidth = flowRight;
			final int flowBottomEdge = this.innerTop;
			if( flowBottomEdge > contentHeight ) contentHeight = flowBottomEdge;
			// The frame returns to the padding origin so positioning restarts from the first
			// stacked child.
			this.innerLeft = pLeft;
			this.innerTop = pTop;

			/// Position the weighted children
			for( int k = 0; k < count; k++ ) {
				final ConstraintLayoutParams cl = (ConstraintLayoutParams)weightedChildren.get( k).getLayoutParams();
				final int flags = cl.flags;
				final int childLeftMargin;
				final int childTopMargin;
				final int childBottomMargin;
				final int childRightMargin;
				final boolean valid;
				if( (flags & 0x2000) != 0 ) {
					cl.flags = flags | 0x2000;
					childLeftMargin = 0;
					childTopMargin = 0;
					childBottomMargin = 0;
					childRightMargin = 0;
					valid = false;
				} else {
					childLeftMargin = cl.leftMargin;
					childTopMargin = cl.topMargin;
					childBottomMargin = cl.bottomMargin;
					childRightMargin = cl.rightMargin;
					valid = true;
				}
				final int childMeasuredWidth = cl.right;
				final int childMeasuredHeight = cl.bottom;
				final int extraFlags = cl.extraFlags;
				final boolean useRatio = (0x800000 & extraFlags) != 0;
				final boolean forbidGravity = (extraFlags & 0x8000000) != 0;
				if( (flags & 0x400) != 0 ) {
					cl.left = this.innerLeft + childLeftMargin;
					cl.right = cl.left + childMeasuredWidth;
					this.innerLeft = cl.right + childRightMargin;
				} else {
					cl.left = computeHorizontalPosition( cl, cl.gravity, childMeasuredWidth, pLeft, contentWidth, valid, useRatio, forbidGravity);
					cl.right = cl.left + childMeasuredWidth;
				}
				if( (flags & 0x800) != 0 ) {
					cl.top = this.innerTop + childTopMargin;
					cl.bottom = cl.top + childMeasuredHeight;
					this.innerTop = cl.bottom + childBottomMargin;
				} else {
					cl.top = computeVerticalPosition( cl, cl.gravity, childMeasuredHeight, pTop, contentHeight, valid, useRatio, forbidGravity);
					cl.bottom = cl.top + childMeasuredHeight;
				}
				cl.layoutPass = pass;
				if( this.innerLeft > contentWidth ) contentWidth = this.innerLeft;
				if( this.innerTop > contentHeight ) contentHeight = this.innerTop;
			}
			// Reset again so the remaining children start from the padded origin.
			this.innerLeft = pLeft;
			this.innerTop = pTop;
		}

		/// Measure and position the remaining children
		final int N = getChildCount();
		for( int k = 0; k < N; k++ ) {
			final View child = getChildAt( k);
			final ConstraintLayoutParams cl = (ConstraintLayoutParams)child.getLayoutParams();
			// Children already placed in this pass, either in the weighted phase or recursively as
			// attachment targets, are skipped. An attachment cycle ends in StackOverflowError,
			// which is logged and leaves that child's params as they were.
			if( cl.layoutPass != pass ) {
				try {
					layoutChild( child, cl, childWidthMode, childHeightMode, pass);
				} catch( StackOverflowError e ) {
					Log.e( "FastLayout", "failed child=" + child + " me=" + this, e);
				}
			}
		}
		// The far padding is added, the suggested minimum is enforced, and the parent's spec is
		// applied. Content 300 plus right padding 16 gives 316, and under AT_MOST 280 the result
		// is 280 with the too-small state bit.
		int width = contentWidth + pRight;
		contentWidth = width;
		final int height = contentHeight + pBottom;
		contentHeight = height;
		if( suggestedMinimumWidth > width ) width = suggestedMinimumWidth;
		if( suggestedMinimumHeight <= height ) suggestedMinimumHeight = height;
		this.cachedWidth = View.resolveSizeAndState( width, widthMeasureSpec, 0);
		this.cachedHeight = View.resolveSizeAndState( suggestedMinimumHeight, heightMeasureSpec, 0);
		// Caching the pass and specs lets the next identical measure return at once.
		this.lastMeasuredPass = pass;
		this.lastWidthSpec = widthMeasureSpec;
		this.lastHeightSpec = heightMeasureSpec;
		setMeasuredDimension( this.cachedWidth, this.cachedHeight);
	}

	/**
	 * The tracker's offset is the negated scroll position; a locked tracker is left untouched.
	 */
	@Override
	public final void onScrollChanged( int l, int t, int oldl, int oldt) {
		super.onScrollChanged( l, t, oldl, oldt);
		final ScrollHelper scrollTracker = this.scrollTracker;
		if( scrollTracker != null && !scrollTracker.offsetLocked ) {
			final PointF offset = scrollTracker.offset;
			offset.x = -l;
			offset.y = -t;
		}
	}

	/**
	 * Children whose params carry 0xc00 are appended to weightedChildren in add order. The flags
	 * are read only here, so changing them later does not move a child in or out of the list.
	 */
	@Override
	public final void onViewAdded( View child) {
		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		if( lp instanceof ConstraintLayoutParams && (((ConstraintLayoutParams)lp).flags & 0xc00) != 0 ) {
			ArrayList<View> weightedChildren = this.weightedChildren;
			if( weightedChildren == null ) {
				weightedChildren = new ArrayList<>();
				this.weightedChildren = weightedChildren;
			}
			weightedChildren.add( child);
		}
		super.onViewAdded( child);
	}

	/**
	 * Mirrors onViewAdded. The flags are checked again at removal, so the child leaves the list
	 * only if it still carries 0xc00.
	 */
	@Override
	public final void onViewRemoved( View child) {
		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		if( lp instanceof ConstraintLayoutParams && (((ConstraintLayoutParams)lp).flags & 0xc00) != 0 ) {
			final ArrayList<View> weightedChildren = this.weightedChildren;
			if( weightedChildren != null ) weightedChildren.remove( child);
		}
		super.onViewRemoved( child);
	}

	@Override
	public final void requestChildFocus( View child, View focused) {
		// With a scrolling behavior attached, the focused view's drawing rectangle, translation
		// included, is scrolled into view with animation before focus moves on.
		if( focused != null && (ScrollingBehavior)LayoutStyleables.getBehavior( this, R.id.behavior_scrolling) != null ) {
			final Rect rect = ScratchBuffers.tempRect;
			focused.getDrawingRect( rect);
			requestChildRectangleOnScreen( focused, rect, false);
		}
		super.requestChildFocus( child, focused);
	}

	/**
	 * Computes how far the behavior's view must scroll along its axis to show the rectangle, with
	 * bit 0x1000 of orientation selecting vertical. The rectangle is first converted into that
	 * view's coordinates. It returns true only when it starts a scroll.
	 */
	@Override
	public final boolean requestChildRectangleOnScreen( View child, Rect rect, boolean immediate) {
		final ScrollHelper behavior = (ScrollingBehavior)LayoutStyleables.getBehavior( this, R.id.behavior_scrolling);
		if( behavior != null ) {
			final boolean vertical = (behavior.orientation & 0x1000) != 0;
			final int left = rect.left;
			final int top = rect.top;
			((ViewGroup)behavior.view).offsetDescendantRectToMyCoords( child, rect);
			int dx;
			horizontal: {
				if( !vertical ) {
					final View view = behavior.view;
					final ViewGroup group;
					if( view instanceof ViewGroup ) {
						group = (ViewGroup)view;
						if( group.getChildCount() == 0 ) {
							dx = 0;
							break horizontal;
						}
					} else {
						group = null;
					}
					final int width = view.getWidth();
					final int scrollX = view.getScrollX();
					final int visibleRight = scrollX + width;
					final int right = rect.right;
					// Content past the right edge scrolls right by its overflow, or to its left
					// edge when it is wider than the view, capped by the last child's right.
					// Example: scrollX 0, width 400 and rect 350..450 give 50; a last child ending
					// at 420 caps it at 20.
					if( right > visibleRight && rect.left > scrollX ) {
						dx = rect.width() > width ? rect.left - scrollX : rect.right - visibleRight;
						if( group != null ) {
							dx = Math.min( dx, group.getChildAt( group.getChildCount() - 1).getRight() - visibleRight);
						}
					} else if( rect.left < scrollX && right < visibleRight ) {
						// Content before the left edge scrolls left, but never past scroll
						// position 0.
						dx = Math.max( rect.width() > width ? -(visibleRight - rect.right) : -(scrollX - rect.left), -view.getScrollX());
					} else {
						dx = 0;
					}
				} else {
					dx = 0;
				}
			}
			int dy;
			verticalScroll: {
				if( vertical ) {
					final View view = behavior.view;
					final ViewGroup group;
					if( view instanceof ViewGroup ) {
						group = (ViewGroup)view;
						if( group.getChildCount() == 0 ) {
							dy = 0;
							break verticalScroll;
						}
					} else {
						group = null;
					}
					final int height = view.getHeight();
					final int scrollY = view.getScrollY();
					final int visibleBottom = scrollY + height;
					final int bottom = rect.bottom;
					// Same rules vertically, capped by the last child's bottom and by scroll
					// position 0.
					if( bottom > visibleBottom && rect.top > scrollY ) {
						dy = rect.height() > height ? rect.top - scrollY : rect.bottom - visibleBottom;
						if( group != null ) {
							dy = Math.min( dy, group.getChildAt( group.getChildCount() - 1).getBottom() - visibleBottom);
						}
					} else if( rect.top < scrollY && bottom < visibleBottom ) {
						dy = Math.max( rect.height() > height ? -(visibleBottom - rect.bottom) : -(scrollY - rect.top), -view.getScrollY());
					} else {
						dy = 0;
					}
				} else {
					dy = 0;
				}
			}
			if( dx != 0 || dy != 0 ) {
				// Deltas are negated because the behavior moves content, the opposite of the
				// scroll direction.
				if( immediate ) {
					behavior.scrollImmediately( -dx, -dy);
					return true;
				}
				final GestureDetectorBase detector = behavior.gestureDetector;
				final OverScrollFlingController controller = (OverScrollFlingController)(detector != null ? detector.controller : null);
				final float deltaX = -dx;
				final float deltaY = -dy;
				// The controller is stopped and reset before new deltas are set, so any running
				// fling or animation does not add to this scroll.
				controller.cancel( true);
				controller.resetState();
				controller.stopTracking();
				controller.deltaX = deltaX;
				controller.progressX = 0.0F;
				controller.deltaY = deltaY;
				controller.progressY = 0.0F;
				FrameAnimator animator = controller.animator;
				if( animator == null ) {
					animator = new OverScrollFlingController.ScrollAnimator( controller);
					controller.animator = animator;
				} else {
					animator.cancel();
				}
				// Longer scrolls decelerate harder
				final float factor = Math.min( 1E06F, Math.max( Math.abs( deltaX), Math.abs( deltaY))) / 1E06F + 1.0F;
				// Example: a 500 px scroll gives a factor of 500 / 1e6 + 1 = 1.0005, close to a
				// plain deceleration.
				animator.interpolator = new DecelerateInterpolator( factor);
				if( controller.state != 10 ) {
					controller.state = 10;
				}
				// Runs a 200 ms animation of progress from 0 to 1 over the deltas set above.
				animator.start( 200, 0.0, 1.0, true);
				return true;
			}
			// When no scroll is needed, the rectangle is moved back to its original position
			// before returning false.
			rect.offset( -(rect.left - left), -(rect.top - top));
		}
		return false;
	}

	/**
	 * Every layout request starts a new pass so cached measures and stored child rectangles are
	 * redone.
	 */
	@Override
	public final void requestLayout() {
		layoutPass++;
		super.requestLayout();
	}

	@Override
	public final ViewGroup.LayoutParams generateLayoutParams( ViewGroup.LayoutParams params) {
		return new ConstraintLayoutParams( params);
	}

	/**
	 * Masks the size to the size bits before adding the mode, unlike ORing the two directly; the
	 * largest spec size 1073741823 keeps all its bits.
	 */
	public static int combineMeasureSpec( int size, int mode) {
		final int modeMask = FastLayout.MODE_MASK;
		return size & ~modeMask | mode & modeMask;
	}

	@Override
	public final boolean checkLayoutParams( ViewGroup.LayoutParams p) {
		return p instanceof ConstraintLayoutParams;
	}

	/**
	 * Overscroll can make the scroll position negative; the reported offset stays at 0 or above.
	 */
	@Override
	public final int computeHorizontalScrollOffset() {
		final int x = getScrollX();
		return x < 0 ? 0 : x;
	}

	/**
	 * The range is the measured content width, which includes both paddings once onMeasure
	 * finishes.
	 */
	@Override
	public final int computeHorizontalScrollRange() {
		return contentWidth;
	}

	@Override
	public final int computeVerticalScrollOffset() {
		final int y = getScrollY();
		return y < 0 ? 0 : y;
	}

	@Override
	public final int computeVerticalScrollRange() {
		return contentHeight;
	}

	/**
	 * Reporting no overlapping rendering lets alpha be applied to each child separately, without
	 * an offscreen layer.
	 */
	@Override
	public final boolean hasOverlappingRendering() {
		return false;
	}

	/**
	 * Pressed state shows on touch-down without the delay used for scrolling containers.
	 */
	@Override
	public final boolean shouldDelayChildPressedState() {
		return false;
	}
}
