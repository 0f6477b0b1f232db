/*
 * Builds a scene helper from the Activity found behind the context and fails when there is none.
 * It registers itself as pre-draw, window-attach and global-layout listener on the scene root's
 * tree observer. useScreenHeight is set only for a floating window and is cleared again unless the
 * wallpaperMode attribute is true.
 */
package com.lanvobex.widget.base;

import app.ui.AnimatorBase;
import ui.LayoutBehavior;
import app.ui.RootViewSceneHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.lanvobex.utils.Utils;

public class RootSceneActivityBehavior extends RootViewSceneHelper implements LayoutBehavior {
	public RootSceneActivityBehavior(final Context context, final AttributeSet attrs, final View v) {
		super(Utils.findActivity(context));
		if(activity == null) {
			throw new RuntimeException("not an activity context=" + context);
		}

		boolean useScreenHeight = false;

		final Window window = activity.getWindow();
		if(window.isFloating()) {
			useScreenHeight = true;
		}
		this.useScreenHeight = useScreenHeight;

		final ViewTreeObserver vto = sceneRoot.getViewTreeObserver();
		vto.addOnPreDrawListener(this);
		vto.addOnWindowAttachListener(this);
		vto.addOnGlobalLayoutListener(this);

		final TypedArray a = context.obtainStyledAttributes(attrs, AnimatorBase.ROOT_SCENE_ACTIVITY_ATTRS);
		boolean wallpaperMode = a.getBoolean(0, false);

		// Both conditions are needed: useScreenHeight stays true only when the window floats and
		// wallpaperMode is set.
		if(!wallpaperMode) this.useScreenHeight = false;
		a.recycle();
	}
}
