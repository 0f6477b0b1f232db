/*
 * Sets up scrolling on a `FastLayout`. The view's horizontal scrollbar setting chooses the mode
 * for both `ScrollEngine` and the base class. Thumb width, auto-hide, fling display and thumb
 * colour come from styled attributes. The behavior then registers itself in six hook roles on the
 * layout and runs vertical or horizontal setup.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import unnamed.ScrollBehaviorBase;
import unnamed.ScrollEngine;
import unnamed.ScrollHelper;
import unnamed.ViewUtils;

public class ScrollingBehavior extends ScrollBehaviorBase implements Behavior {

	public ScrollingBehavior(final Context context, AttributeSet attrs, View view) {
		super((FastLayout)view, view.isHorizontalScrollBarEnabled(), new ScrollHelper((Context)ViewUtils.unwrapContext(context), new ScrollEngine(context, view.isHorizontalScrollBarEnabled())));

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.aY);
		// Indices 0 to 3 are the colour, width, auto-hide and fling attributes, with defaults
		// black, 50 px, false and false.
		thumbWidth = ta.getDimensionPixelSize(1, 50);

		autoHide = ta.getBoolean(2, false);

		showFlings = ta.getBoolean(3, false);

		setThumbColor(ta.getColor(0, Color.BLACK));
		
		ta.recycle();

		FastLayout fl = (FastLayout)view;

		fl.touchInterceptor = this;
		fl.setOnTouchListener(this);
		fl.addOnLayoutChangeListener(this);
		fl.overlay = this;
		fl.scrollHelper = this;
		fl.scrollListener = this;

		// TODO AppEvents, pause if not active
		if(this.orientation == 4096) {
			super.setupVertical();
		} else {
			super.setupHorizontal();
		}
	}

}
