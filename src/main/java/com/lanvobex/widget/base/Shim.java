/*
 * A hardware-layered, non-focusable overlay that passes touches and clicks to an optional
 * BackKeyListener before the default handling. It is clickable only at full opacity, and its
 * content description is always the close string.
 */
package com.lanvobex.widget.base;

import app.ui.BackKeyListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.unlock.R;

public class Shim extends NonOverlappingView {
	public BackKeyListener touchHandler;

	public Shim(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		setFocusable(false);
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		final BackKeyListener h = touchHandler;
		// A handler that consumes the event ends handling here; otherwise, and with no handler,
		// the view's own touch handling runs.
		if(h != null && h.handleTouch(event)) return true;
		return super.onTouchEvent(event);
	}

	@Override
	public final boolean performClick() {
		final BackKeyListener h = touchHandler;
		// dismiss() returning true counts as a handled click; otherwise the default click
		// behaviour runs.
		if(h != null && h.dismiss()) return true;
		return super.performClick();
	}

	@Override
	public final void setAlpha(float alpha) {
		super.setAlpha(alpha);
		// Any alpha other than exactly 1, for example 0.99 during a fade, turns clicking off, and
		// only an alpha of exactly 1 turns it back on.
		if(alpha != 1f) {
			setClickable(false);
		} else {
			setClickable(true);
		}
	}

	@Override
	public final CharSequence getContentDescription() {
		return getContext().getString(R.string.close);
	}
}
