package com.lanvobex.widget.base;

import app.ui.TypefaceLoader;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The CheckBox control, a two-state button that can be either checked or unchecked.
 */
public class CheckBox extends android.widget.CheckBox {

	public CheckBox(Context context, AttributeSet attrs){
		super(context, attrs);

		// A font resource family goes through the app's loader on every API level.
		TypefaceLoader.applyFont(this, context, attrs, 0);
	}

}
