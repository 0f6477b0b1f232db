/*
 * Android helpers that walk context wrapper chains to find an activity or a context of a given
 * type, turn resource ids into readable names, assert which thread is running, render a Bundle as
 * text and build a text appearance span with a bold fallback. Each method is a separate static
 * call and none of them depends on another's state.
 */
package com.lanvobex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.reflect.Method;

public final class AUtils{
	
	public static boolean initialized;
	public static Method reflectedMethod;

	/**
	 * Unwraps ContextWrapper layers through getBaseContext until an Activity appears; a context
	 * that is neither an Activity nor a wrapper ends the search with null, as does a null base.
	 */
	public static Activity getActivity(Context context){
		while(context != null){
			if(context instanceof Activity){
				return (Activity)context;
			}
			if(context instanceof ContextWrapper){
				context = ((ContextWrapper)context).getBaseContext();
			}else{
				return null;
			}
		}
		return null;
	}
	/**
	 * Returns the first context in the chain that is assignable to type. The first context that is
	 * not a wrapper hands on to its application context instead of stopping; the application's
	 * own base hands back to the application, so the search ends there.
	 */
	public static Context findContextOfType(Context context, Class type){
		Context app = null;
		while(context != null){
			if(type.isAssignableFrom(context.getClass())){
				return context;
			}
			if(context instanceof ContextWrapper){
				context = ((ContextWrapper)context).getBaseContext();
			}else{
				context = app == null ? (app = context.getApplicationContext()) : null;
			}
		}
		return null;
	}
	public static String getResourceName(Resources resources, int resId){
		try{
			// Id 0 is never looked up and prints "0x0"; any lookup failure, such as an unknown id,
			// falls back to the hex form, so 255 gives "0xff".
			return resId != 0 ? resources.getResourceEntryName(resId) : "0x0";
		}catch(Throwable e){
			return "0x" + Integer.toHexString(resId);
		}
	}
	public static String getResourceNameForView(ViewGroup view, int resId){
		if(view != null){
			return getResourceName(view.getResources(), resId);
		}else{
			// Without a view there are no resources to look up, so only the hex id is returned,
			// tagged as coming from a null view.
			return "0x" + Integer.toHexString(resId) + "<null view>";

		}
	}
	
	public static void debugCheckIsGuiThread(){
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			IllegalStateException e = new IllegalStateException("bad thread=" + Thread.currentThread() + ", expected GUI");
			// Logs a fresh Exception so the log holds the caller's stack trace before the
			// IllegalStateException is thrown.
			Log.e("AUtils", "bad thread=" + Thread.currentThread() + ", expected GUI", new Exception());
			throw e;
		}
	}
	public static void debugCheckIsNotGuiThread(){
		// Mirror of the check above: it throws when called on the main looper's thread.
		if(Thread.currentThread() == Looper.getMainLooper().getThread()){
			IllegalStateException e = new IllegalStateException("bad thread=" + Thread.currentThread() + ", expected non-GUI");
			Log.e("AUtils", "bad thread=" + Thread.currentThread() + ", expected non-GUI", new Exception());
			throw e;
		}
	}
	public static String dumpBundle(Bundle bundle){
		return dumpBundle(bundle, true);
	}
	public static String dumpBundle(Bundle bundle, boolean newLines){
		if(bundle == null) return "null bundle";
		
		StringBuilder sb = new StringBuilder();
		for(String key : bundle.keySet()){
			// With newLines each entry starts on its own tab-indented line; without it entries run
			// together with no separator.
			sb.append(newLines ? '\n' : "").append(newLines ? '\t' : "").append(key).append("=");
			Object value = bundle.get(key);
			sb.append(value);
			if(value != null){
				// The value's simple class name follows after a space, so a key count holding 3
				// prints "count=3 Integer", while a null value shows only "null".
				sb.append(" ").append(value.getClass().getSimpleName());
			}
		}
		return sb.toString();
		
	}

	/**
	 * Falls back to a bold style span if the text appearance span can't be created.
	 */
	public static Object safeNewTextAppearanceSpan(Context context, int resId){
		try{
			return new TextAppearanceSpan(context, resId);
		}catch(Throwable e){
			Log.e("AUtils", "", e);
			return new StyleSpan(Typeface.BOLD);
		}
	}
	private AUtils(){
	}
}
