package com.lanvobex.widget.base;

import app.ui.TypefaceLoader;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/**
 * The CheckBox control, a two-state button that can be either checked or unchecked.
 */
public class CheckBox extends android.widget.CheckBox {

	public CheckBox(Context context, AttributeSet attrs){
		super(context, attrs);

		// Below API 26 (O) fonts go through the compat loader. From O on, applyFont() is used.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			TypefaceLoader.applyFontCompat(this, context, attrs, 0);
		} else {
			TypefaceLoader.applyFont(this, context, attrs, 0);
		}
	}

}
