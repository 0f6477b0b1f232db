package com.lanvobex.widget.base;

import app.ui.TypefaceLoader;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A font resource family goes through the app's loader on every API level.
		TypefaceLoader.applyFont(this, context, attrs, android.R.attr.textViewStyle);
	}
}
