/*
 * Bridges font resources and Paint. loadResourceTypeface turns a font resource into a Typeface
 * once and caches it by path; applyFont reads a view's fontFamily and feeds it through that
 * loader; applyTypeface sets a typeface and fakes the style bits it lacks. Only successful loads
 * are cached, so a failing font is retried on each call.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads font resources and applies typefaces with a style to a Paint.
 */
public abstract class TypefaceLoader {
	/**
	 * Typefaces loaded from font resources, keyed by their resource path.
	 */
	public static final ConstructorCache constructorCache = new ConstructorCache(8);

	/**
	 * Loads the font resource resId (path is its "res/..." file). Returns null when it cannot be
	 * loaded, or when cachedOnly is set and it was not loaded before.
	 */
	public static Typeface loadResourceTypeface(Context context, Resources res, String path, int resId, int style, boolean cachedOnly) {
		final Typeface cached = (Typeface)constructorCache.get(path);
		// A hit returns at once; with cachedOnly, a miss returns null without loading.
		if(cached != null || cachedOnly) return cached;
		Typeface typeface = null;
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				typeface = res.getFont(resId);
			} else {
				// Before API 26 a font resource is only a file: it is copied out and loaded from there
				final File file = new File(context.getCacheDir(), "font_" + resId);
				// Both streams close before createFromFile, so the file is complete when it is
				// read.
				try(InputStream in = res.openRawResource(resId); OutputStream out = new FileOutputStream(file)) {
					final byte[] buf = new byte[8192];
					// read returns -1 at the end of the stream, which ends the loop.
					for(int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
				}
				typeface = Typeface.createFromFile(file);
				file.delete();
			}
		} catch(Throwable e) {
			Log.e("TypefaceLoader", "path=" + path, e);
		}
		if(typeface != null) constructorCache.put(path, typeface);
		return typeface;
	}

	/**
	 * Sets tf (null is the default typeface) with the given style. Style bits the typeface lacks
	 * are faked: bold by fake bold text, italic by a -0.25 skew.
	 */
	public static void applyTypeface(Paint paint, Typeface tf, int style) {
		if(style > 0) {
			tf = tf == null ? Typeface.defaultFromStyle(style) : Typeface.create(tf, style);
			paint.setTypeface(tf);
			// Example: style 3 (bold italic) with a typeface whose style is bold gives need 2, so
			// italic is faked by skew and bold is not.
			final int need = style & ~(tf != null ? tf.getStyle() : 0);
			paint.setFakeBoldText((need & Typeface.BOLD) != 0);
			paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
		} else {
			// Resets earlier fakes, so a Paint reused after a styled call does not keep fake bold
			// or skew.
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			paint.setTypeface(tf);
		}
	}

	/**
	 * Gives view the font resource that attrs (or defStyleAttr) name as android:fontFamily, loaded
	 * and cached by loadResourceTypeface, in the view's current style. Other families are left to
	 * the view.
	 */
	public static void applyFont(TextView view, Context context, AttributeSet attrs, int defStyleAttr) {
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.fontFamily}, defStyleAttr, 0);
		// A shared scratch value that the next user overwrites, so it is read only within this
		// call.
		final TypedValue value = ScratchBuffers.tempTypedValue;
		// Only values that resolve to a resource whose path starts with res/ are loaded; named
		// families such as sans-serif are skipped.
		if(a.getValue(0, value) && value.resourceId != 0 && value.string != null && value.string.toString().startsWith("res/")) {
			final Typeface current = view.getTypeface();
			final int style = current != null ? current.getStyle() : Typeface.NORMAL;
			final Typeface tf = loadResourceTypeface(context, context.getResources(), value.string.toString(), value.resourceId, style, false);
			if(tf != null) view.setTypeface(tf, style);
		}
		a.recycle();
	}
}
