/*
 * A plain View that tells the framework it has no overlapping content and reports its drawing
 * rectangle shifted by its translation. When a RippleDrawable is set as background, it tries a
 * reflective call to setForceSoftware(true), keeping the looked-up Method in shared fields on
 * Utils so that every instance reuses one lookup.
 */
package com.lanvobex.widget.base;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvobex.utils.Utils;

import java.lang.reflect.Method;

/**
 * A View with no overlapping rendering.
 */
public class NonOverlappingView extends View {
	public NonOverlappingView(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);
	}

	@Override
	public final void getDrawingRect(Rect outRect) {
		super.getDrawingRect(outRect);
		// Translations are cut to ints, so a translationX of 10.7 shifts the rectangle by 10
		// pixels.
		outRect.offset((int)getTranslationX(), (int)getTranslationY());
	}

	@Override
	public final boolean hasOverlappingRendering() {
		// Returning false lets the framework apply alpha to this view directly, without drawing it
		// into an offscreen buffer first.
		return false;
	}

	@Override
	public final void setBackgroundDrawable(Drawable d) {
		if(d instanceof RippleDrawable) {
			final RippleDrawable ripple = (RippleDrawable)d;
			// Force software rendering of the ripple through the hidden API; the lookup is tried only once
			try {
				// Once the flag is set, a failed lookup leaves the method null and no call is made
				// for any later ripple.
				if(!Utils.forceSoftwareChecked && Utils.forceSoftwareMethod == null) {
					Utils.forceSoftwareChecked = true;
					Utils.forceSoftwareMethod = RippleDrawable.class.getDeclaredMethod("setForceSoftware", boolean.class);
				}
				final Method method = Utils.forceSoftwareMethod;
				if(method != null) {
					method.invoke(ripple, Boolean.TRUE);
				}
			} catch(Throwable e) {
				Log.e("Utils", "", null);
			}
		}
		super.setBackgroundDrawable(d);
	}

	public NonOverlappingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, 0, 0);
	}
}
