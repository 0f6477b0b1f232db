/*
 * Static helpers with no instances. They walk Context wrapper chains to find an Activity or a
 * context of a given type, and they assert which thread the caller is on. Others format Bundles
 * for logs, test floats for finiteness, name resources, resolve boolean theme attributes and build
 * a text span with a fallback.
 */
package com.lanvobex.utils;

import app.ui.ScratchBuffers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;

import java.lang.reflect.Method;

public final class Utils {
	/**
	 * On API 23 and below, each layer of a LayerDrawable is jumped too, recursing into nested
	 * layer drawables and skipping null layers.
	 */
	public static void jumpDrawableLayers(final Drawable drawable) {
		drawable.jumpToCurrentState();
		if(Build.VERSION.SDK_INT <= 23) {
			// On older APIs, also jump each layer of a LayerDrawable
			if(drawable instanceof LayerDrawable) {
				LayerDrawable ldrawable = (LayerDrawable)drawable;
				final int count = ldrawable.getNumberOfLayers();
				for(int i = 0; i < count; i++) {
					Drawable child = ldrawable.getDrawable(i);
					if(child != null) jumpDrawableLayers(child);
				}
			}
		}
	}

	/**
	 * Unwraps base contexts until an Activity appears. It returns null when ctx is null or the
	 * chain ends at a context that is not a wrapper.
	 */
	public static Activity findActivity(Context ctx) {
		while(ctx != null) {
			if(ctx instanceof Activity) return (Activity)ctx;
			if(ctx instanceof ContextWrapper) {
				ctx = ((ContextWrapper)ctx).getBaseContext();
				continue;
			}
			break;
		}
		return null;
	}


	/**
	 * Walks the chain the same way as findActivity but throws instead of returning null. The error
	 * carries the last context reached, or null if the chain ran out.
	 */
	public static Activity requireActivity(Context ctx) {
		while(ctx != null) {
			if(ctx instanceof Activity) return (Activity)ctx;
			if(ctx instanceof ContextWrapper) {
				ctx = ((ContextWrapper)ctx).getBaseContext();
				continue;
			}
			break;
		}
		throw new AssertionError(ctx);
	}

	/**
	 * Returns the first context whose class is assignable to type, or null if the walk ends
	 * without a match.
	 */
	public static <T> T findContextOfType(Context ctx, Class<T> type) {
		Context app = null;
		while(ctx != null) {
			// The match is by assignability, so subclasses of type also match. The first
			// non-wrapper continues with its application context; the application's own base
			// hands back to it, so the search ends there.
			if(type.isAssignableFrom(ctx.getClass())) return (T)ctx;
			if(ctx instanceof ContextWrapper) {
				ctx = ((ContextWrapper)ctx).getBaseContext();
			} else {
				ctx = app == null ? (app = ctx.getApplicationContext()) : null;
			}
		}
		return null;
	}

	public static void debugCheckIsGuiThread() {
		// Compares the caller's thread with the main looper's thread, then logs a stack trace
		// before throwing.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
			final String msg = "bad thread=" + Thread.currentThread() + ", expected GUI";
			Log.e("Utils", msg, new Exception());
			throw new IllegalStateException(msg);
		}
	}

	public static void debugCheckIsNotGuiThread() {
		if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
			final String msg = "bad thread=" + Thread.currentThread() + ", expected non-GUI";
			Log.e("Utils", msg, new Exception());
			throw new IllegalStateException(msg);
		}
	}

	public static String dumpBundle(final Bundle bundle) {
		return dumpBundle(bundle, true);
	}

	/**
	 * With newLine, each entry reads like "\n\ta=5 Integer"; without it, entries run together with
	 * no separator. A null value prints "a=null" with no type, and an empty bundle yields "".
	 */
	public static String dumpBundle(final Bundle bundle, boolean newLine) {
		if(bundle == null) return "null bundle";
		StringBuilder sb = new StringBuilder();
		for(String key : bundle.keySet()) {
			sb.append(newLine? "\n" : "").append(newLine? "\t" : "").append(key).append("=");
			Object obj = bundle.get(key);
			sb.append(obj);
			if(obj != null) sb.append(" ").append(obj.getClass().getSimpleName());
		}
		return sb.toString();
	}

	public static float finiteOrZero(float f) {
		return isFiniteFloat(f)? f : 0;
	}

	public static boolean isFiniteFloat(float f) {
		// Math.abs(NaN) is NaN and fails the comparison, and infinity exceeds MAX_VALUE, so both
		// count as not finite. finiteOrZero maps them to 0.
		return Math.abs(f) <= Float.MAX_VALUE;
	}


	public static boolean forceSoftwareChecked;
	public static Method getViewRootImplMethod;
	public static Method setDrawDuringWindowsAnimatingMethod;
	public static Method forceSoftwareMethod;


	public static String getResourceName(Resources r, int id) {
		String name;
		try {
			// Id 0 is never looked up. Any id that fails to resolve falls back to hex, so 255
			// becomes "0xff".
			name = (id != 0)? r.getResourceEntryName(id) : "0x0";
		} catch(Throwable ex) {
			name = "0x" + Integer.toHexString(id);
		}
		return name;
	}

	public static boolean resolveBooleanAttr(Context ctx, int attrId) {
		// The TypedValue is a shared scratch buffer, so the next user overwrites it. Only a
		// resolved boolean attribute can return true; any other type is logged and yields false.
		TypedValue tv = ScratchBuffers.tempTypedValue;
		Resources.Theme theme = ctx.getTheme();
		if(theme.resolveAttribute(attrId, tv, true)) {
			if(tv.type == TypedValue.TYPE_INT_BOOLEAN) {
				return tv.data != 0;
			} else {
				Log.e("Utils", "bad attr=0x" + Integer.toHexString(attrId) + " tv=" + tv);
			}
		}
		return false;
	}

	/**
	 * The return type is Object because the result is either a TextAppearanceSpan or, if its
	 * constructor throws, a bold StyleSpan.
	 */
	public static Object safeNewTextAppearanceSpan(Context ctx, int styleId) {
		Object ret;
		try {
			ret = new TextAppearanceSpan(ctx, styleId);
		} catch(Throwable t) {
			Log.e("Utils", "", t);
			ret = new StyleSpan(Typeface.BOLD);
		}
		return ret;
	}

	private Utils() {
	}
}
