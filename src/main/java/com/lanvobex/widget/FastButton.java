/*
 * A text-view button set up by two styled booleans, keepPressed and parentConsumesClick. A click
 * or long click runs the normal handling and then clears the pressed state unless keepPressed is
 * set. Unless parentConsumesClick is set, it then offers the event to each enclosing
 * ClickDelegate, starting with the button itself and walking up. The first delegate that accepts
 * ends the walk with true. Focus changes skip the drawable state animation.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewParent;

import unnamed.ClickDelegate;

public class FastButton extends FastTextView {
	/**
	 * When true, performClick and performLongClick return true without asking any ClickDelegate.
	 */
	protected boolean parentConsumesClick;
	private boolean keepPressed;

	public FastButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.u, defStyleAttr, defStyleRes);
		keepPressed = a.getBoolean(R.styleable.v, false);
		parentConsumesClick = a.getBoolean(R.styleable.w, false);
		a.recycle();
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        jumpDrawablesToCurrentState(); // Skip the drawable state animation
	}

	@Override
	public boolean requestFocus (int direction, Rect previouslyFocusedRect) {
		boolean res = super.requestFocus(direction, previouslyFocusedRect);
		jumpDrawablesToCurrentState(); // Skip the drawable state animation
		return res;
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		// Skip the hotspot change for non-clickable views
		if(isClickable() || isLongClickable()) {
			super.drawableHotspotChanged(x, y);
		}
	}

	@Override
	public boolean performClick() {
		if(!hasOnClickListeners()) playSoundEffect(SoundEffectConstants.CLICK); // super.performClick() plays the sound only when a listener is set
		boolean res = super.performClick();
		if(!keepPressed) {
			setPressed(false);
			jumpDrawablesToCurrentState();
		}
		if(!parentConsumesClick) {
			// Let the nearest enclosing ClickDelegate that accepts it handle the click
			View v = this;
			// The walk starts with this view and stops when a parent is not a View. If no delegate
			// accepts, the result of super.performClick is returned.
			do {
				if(v instanceof ClickDelegate && ((ClickDelegate)v).performClick(this)) {
					return true;
				}
				l:{
					ViewParent parent = v.getParent();
					if(parent instanceof View) {
						v = (View)parent;
						break l;
					}
					v = null;
				}
			} while(v != null);
			return res;
		}
		return true;
	}

	@Override
	public boolean performLongClick() {
		// Haptic feedback is played before super runs, whether or not a long-click listener is
		// set.
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		boolean res = super.performLongClick();
		if(!keepPressed) {
			setPressed(false);
			jumpDrawablesToCurrentState();
		}
		if(!parentConsumesClick) {
			// Let the nearest enclosing ClickDelegate that accepts it handle the long click
			View v = this;
			// Same walk as in performClick, but calling performLongClick on each delegate.
			do {
				if(v instanceof ClickDelegate && ((ClickDelegate)v).performLongClick(this)) {
					return true;
				}
				l:{
					ViewParent parent = v.getParent();
					if(parent instanceof View) {
						v = (View)parent;
						break l;
					}
					v = null;
				}
			} while(v != null);
			return res;
		}
		return true;
	}
}
