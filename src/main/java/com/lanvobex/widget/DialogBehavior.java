/*
 * Attaches dialog handling to a view. The constructor builds the DialogHelper for the view's
 * activity, reads the sceneStacked flag with a default of false, and stores itself as two tags on
 * the activity's decor view, so findDialogBehavior and getOrThrow can recover it from any Context
 * of that activity. Attaching the view to a window calls attachToWindow; detaching does nothing.
 */
package com.lanvobex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ContextHelper;
import unnamed.DialogGestures;

/**
 * Dialog behavior attached to a view. Tags the activity's decor view so it can be found from a Context.
 */
public class DialogBehavior extends DialogHelper implements View.OnAttachStateChangeListener, Behavior {
	public DialogBehavior(Context context, AttributeSet attrs, View view) {
		super(ContextHelper.requireActivity(context), new DialogGestures.DialogConfig(context, attrs));

		TypedArray a = context.obtainStyledAttributes(R.styleable.r);
		sceneStacked = a.getBoolean(R.styleable.s, false);
		a.recycle();

		view.addOnAttachStateChangeListener(this);

		View decorView = activity.getWindow().getDecorView();
		if (decorView != null) {
			// Both tags overwrite whatever was stored before, so the DialogBehavior constructed
			// last in the activity is the one found.
			Behavior.BehaviorTags.tagView(this, decorView, R.id.true_);
			Behavior.BehaviorTags.tagView(this, decorView, R.id._0x0);
		}
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		attachToWindow();
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
	}
	
	@Nullable
	public static DialogBehavior findDialogBehavior(Context context) {
		Activity activity = ContextHelper.getActivity(context);
		if (activity != null) {
			View decorView = activity.getWindow().getDecorView();
			if (decorView != null) {
				Behavior behavior = null;
				int tagId = R.id.true_;
				if (tagId != View.NO_ID) {
					behavior = (Behavior)decorView.getTag(tagId);
				}
				// The cast throws if another kind of Behavior is stored under this tag.
				return (DialogBehavior)behavior;
			}
		}
		return null;
	}
	
	@NonNull 
	public static DialogBehavior getOrThrow(Context context) {
		DialogBehavior dialog = findDialogBehavior(context);
		if (dialog == null) throw new AssertionError();
		return dialog;
	}
}
