/*
 * Watches window insets on a layout view, separates the soft keyboard's height from the ordinary
 * bottom system inset, and schedules applyRunnable when that keyboard height changes. A bottom
 * inset at or above 150 dp counts as keyboard, and anything lower is remembered in
 * savedBottomInset and later subtracted. When the view is a NestedScrollParent, the layout also
 * receives the insets with the keyboard part stripped.
 */
package com.lanvobex.widget.base;

import app.ui.InsetsRunnable;
import app.ui.LayoutStyleables;
import app.ui.NestedScrollParent;
import app.ui.ViewBehavior;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * Handles layout when softkeyboard appears, e.g. for {@link DialogOuterFastLayout}.
 */
public class AdjustToSoftKeyboardBehavior implements ViewBehavior, View.OnApplyWindowInsetsListener {
	private static final int POST_DELAY = 50;

	/** Two-state soft input mode detection threshold, in dp */
	private static final int KEYBOARD_INSET_THRESHOLD_DP = 150;

	public final InsetsRunnable applyRunnable = new InsetsRunnable(this, 0);

	public ViewGroup parentView;

	public boolean adjustEnabled;

	public int lastKeyboardHeight;
	/**
	 * Last bottom inset seen below the keyboard threshold, subtracted from keyboard-sized insets.
	 */
	public int savedBottomInset;

	public AdjustToSoftKeyboardBehavior(Context context, AttributeSet attrs, View view) {
		final TypedArray a = context.obtainStyledAttributes(attrs, LayoutStyleables.adjustToSoftKeyboardAttrs);
		adjustEnabled = a.getBoolean(0, true);
		a.recycle();

		if(adjustEnabled) {
			this.parentView = (ViewGroup) view;
			// Only with adjusting enabled are parentView set and this listener installed;
			// otherwise parentView stays null.
			view.setOnApplyWindowInsetsListener(this);

			// Insets are handled manually in onApplyWindowInsets()
			view.setFitsSystemWindows(false);
		}
	}

	@Override public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		final int visFlags = view.getWindowSystemUiVisibility();
		final boolean hidingTopInset = (visFlags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0;
		final boolean hidingBottomInset = (visFlags & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == 0;

		int bottomInset = insets.getSystemWindowInsetBottom();
		boolean kbdInsetsOn = false;
		final DisplayMetrics dm = view.getResources().getDisplayMetrics();
		// Threshold in pixels, rounded: at density 2.0 it is 150 * 2 + 0.5, truncated to 300.
		final int minVisualHeight = (int) (dm.density * KEYBOARD_INSET_THRESHOLD_DP + 0.5f);

		if(bottomInset >= minVisualHeight) {
			kbdInsetsOn = true;
			// Subtraction runs only when LAYOUT_HIDE_NAVIGATION is set, since hidingBottomInset is
			// true when that flag is clear. Example: with 96 px saved, a keyboard inset of 800 px
			// gives 704.
			if(!hidingBottomInset) {
				// The keyboard inset includes the stored (non-keyboard) bottom inset, subtract it
				bottomInset -= savedBottomInset;
			}
		} else {
			// save the current inset for future calculations
			savedBottomInset = bottomInset;
			if(!hidingBottomInset) {
				bottomInset = 0;
			}
		}

		if(parentView instanceof NestedScrollParent) {
			WindowInsets parentInsets = insets;
			if(kbdInsetsOn) {
				// Strip the keyboard part, leaving the stored bottom inset
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Both branches leave savedBottomInset as the bottom inset: on Q and later by
					// shrinking the bottom by the keyboard part, earlier by replacing it outright.
					parentInsets = insets.inset(0, 0, 0, insets.getSystemWindowInsetBottom() - savedBottomInset);
				} else {
					parentInsets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), savedBottomInset);
				}
			}

			((DialogOuterFastLayout) parentView).windowInsets = parentInsets;
		}

		// True when LAYOUT_FULLSCREEN is clear, and then the top inset becomes the view's top
		// margin.
		if(hidingTopInset) {
			int topInset = insets.getSystemWindowInsetTop();

			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if(lp instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) lp).topMargin = topInset;
				parentView.requestLayout();
			}
		}

		if(adjustEnabled && bottomInset != lastKeyboardHeight) {
			lastKeyboardHeight = bottomInset;

			// Removing, then reposting after 50 ms, means a burst of inset changes yields a single
			// applyRunnable run.
			parentView.removeCallbacks(applyRunnable);
			parentView.postDelayed(applyRunnable, POST_DELAY);
		}

		return insets.consumeSystemWindowInsets();
	}

}
