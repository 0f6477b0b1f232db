/*
 * Static pass-throughs to View for the accessibility delegate, system gesture exclusion rects and
 * per-styleable attribute data, each forwarding its arguments unchanged.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public abstract class ViewCompatHelper {
	/**
	 * These View methods exist only from API level 29, so callers must check the platform version
	 * first.
	 */
	public static View.AccessibilityDelegate getAccessibilityDelegate(final View v) {
		return v.getAccessibilityDelegate();
	}

	public static List getGestureExclusionRects(final View v) {
		return v.getSystemGestureExclusionRects();
	}

	public static void saveAttributeData(final View v, final Context c, final int[] styleable, final AttributeSet attributeSet, final TypedArray attrArray, final int attrArrayResId, final int attrMapResId) {
		v.saveAttributeDataForStyleable(c, styleable, attributeSet, attrArray, attrArrayResId, attrMapResId);
	}

	public static void setGestureExclusionRects(final View v, final List rects) {
		v.setSystemGestureExclusionRects(rects);
	}
}
