package com.lanvobex.widget.base;

import app.ui.TypefaceLoader;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// API 26 and later use applyTypeface; older versions take the legacy path.
		if(Build.VERSION.SDK_INT < 26)
			TypefaceLoader.applyTypefaceLegacy(this, context, attrs, android.R.attr.textViewStyle);
		else
			TypefaceLoader.applyTypeface(this, context, attrs, android.R.attr.textViewStyle);
	}
}
