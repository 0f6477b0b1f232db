/*
 * A text-view button with two styled flags. keepPressed decides whether the pressed look stays
 * after a click, and skipParents makes clicks always report handled. Clicks play the click sound
 * even without listeners, long clicks give haptic feedback, and focus changes snap drawables
 * straight to their current state.
 */
package com.lanvobex.widget.base;

import app.ui.AnimatorBase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewParent;

public class FastButton extends FastTextView {
	
	/** Don't reset the pressed state after a click */
	public boolean keepPressed;
	public boolean skipParents;

	public FastButton(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);
		
		TypedArray array = context.obtainStyledAttributes(attrs, AnimatorBase.fastButtonAttrs, 0, 0);
		// Indexes 0 and 1 of AnimatorBase.fastButtonAttrs; both default to false.
		keepPressed = array.getBoolean(0, false);
		skipParents = array.getBoolean(1, false);
		array.recycle();
	}

	@Override
	public final void drawableHotspotChanged(float x, float y) {
		// only move the hotspot when the view is clickable
		if( isClickable() || isLongClickable() ) {
			super.drawableHotspotChanged(x, y);
		}
	}
	
	// Skip drawable state animations on focus change
	@Override
	public final void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		jumpDrawablesToCurrentState();
	}

	@Override
	public final boolean performClick() {
		// The base performClick sounds only for a registered listener, so listener-less clicks
		// sound here instead.
		if( !hasOnClickListeners() ) {
			playSoundEffect(SoundEffectConstants.CLICK);
		}

		final boolean handled = super.performClick();
		// Auto-unpress right after the click unless keepPressed
		if( !keepPressed ) {
			setPressed(false);
			jumpDrawablesToCurrentState();
		}

		if( !skipParents ) {
			View parView = this;
			// Climbs until the first parent that isn't a View, then returns the base result. With
			// skipParents set, the click is reported handled even if the base returned false.
			for(;;) {
				final ViewParent parent = parView.getParent();
				if( parent instanceof View ) {
					parView = (View)parent;
				} else {
					return handled;
				}
			}
		}
		return true;
	}

	@Override
	public final boolean performLongClick() {
		// Haptic feedback plays before the base long click runs, whether or not a listener handles
		// it.
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		boolean handled = super.performLongClick();
		// Auto-unpress right after the click unless keepPressed
		if( !keepPressed ) {
			setPressed(false);
			jumpDrawablesToCurrentState();
		}

		if( !skipParents ) {
			View parView = this;
			for(;;) {
				final ViewParent parent = parView.getParent();
				if( parent instanceof View ) {
					parView = (View)parent;
				} else {
					return handled;
				}
			}
		}
		return true;
	}

	@Override
	public final boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		boolean result = super.requestFocus(direction, previouslyFocusedRect);

		// A focus request also skips the drawable state animation.
		jumpDrawablesToCurrentState();
		return result;
	}
}
