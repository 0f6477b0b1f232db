/*
 * Builds an activity behavior for a root scene from the activity behind the context, failing when
 * there is none.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import unnamed.ActivityBehaviorBase;
import unnamed.ViewUtils;

/**
 * Covers Activity functions for a root scene
 */
public class RootSceneActivityBehavior extends ActivityBehaviorBase implements Behavior {

	public RootSceneActivityBehavior(Context context, AttributeSet attrs, View view) {
		super(ViewUtils.findActivity(context));
		if(activity == null) {
			throw new RuntimeException("not an activity context=" + context);
		}

		setupRoot();


		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.az);
		boolean allow = ta.getBoolean(R.styleable.aA, false);
		// The attribute defaults to false, so a layout that leaves it out gets a disabled
		// behavior.
		if(!allow) {
			enabled = false;
		}

		ta.recycle();
	}
}
