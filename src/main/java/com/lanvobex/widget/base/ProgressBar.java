/*
 * Adds nothing to the platform progress bar beyond its two-argument constructor.
 */
package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {
	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
