/*
 * A `View` that every constructor puts on a hardware layer. It reports no overlapping rendering,
 * offers touches to an optional `TouchHandler` first, and is clickable only while fully opaque.
 */
package com.lanvobex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Optimized and with an ability to hook listeners
 */
public class Shim extends View {

	/**
	 * Package-private, so code in this package installs the handler directly.
	 */
	@Nullable TouchHandler touchListener;

	public Shim(final Context context) {
		super(context);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	public Shim(final Context context, @Nullable final AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	public Shim(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Shim(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	@Override public boolean hasOverlappingRendering() {
		return false;
	}

	@Override public boolean onTouchEvent(final MotionEvent event) {
		// A handler returning true consumes the event; otherwise the default `View` handling runs.
		if(touchListener != null && touchListener.handleTouch(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setAlpha(final float alpha) {
		super.setAlpha(alpha);
		// The comparison is exact, so any alpha other than 1, e.g. 0.99, disables clicks.
		if(alpha != 1F) {
			setClickable(false);
		} else {
			setClickable(true);
		}
	}

	public interface TouchHandler {
		public boolean handleTouch(MotionEvent event);
	}
}
