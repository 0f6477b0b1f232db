/*
 * A frame layout that hands its context and XML attributes unchanged to FrameLayoutBase.
 */
package com.lanvobex.widget.app;

import widgetsupport.FrameLayoutBase;

import android.content.Context;
import android.util.AttributeSet;

public class ToastFrameLayout extends FrameLayoutBase
{
	public ToastFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
