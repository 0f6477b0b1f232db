/*
 * Ties a dialog-style activity to its layout. The constructor registers this behavior on the
 * activity's decor view under the dialog and back-button ids. The first attach of the view then
 * sets up the window callback, the dialog_frame and its Scene, plus touch-driven scrolling when a
 * drag direction is configured. State is applied once dialog_frame has been laid out.
 */
package com.lanvobex.widget.base;

import app.ui.AnimatorBase;
import app.ui.BehaviorAttributes;
import app.ui.DialogTouchInterceptor;
import app.ui.DialogTouchListener;
import app.ui.DialogWindowCallback;
import app.ui.InsetsRunnable;
import app.ui.LayoutStyleables;
import app.ui.OnInterceptTouchListenerSupport;
import app.ui.Scene;
import app.ui.ScrollState;
import app.ui.TouchController;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanvobex.audioplayer.unlock.R;
import com.lanvobex.utils.Utils;

/**
 * Adds open/close handling and touch support to the dialog.
 */
public class DialogBehavior extends DialogHelper implements View.OnAttachStateChangeListener {
	public boolean attachedOnce;

	/**
	 * Returns the behavior the constructor registered on the activity's decor view, or null when
	 * no activity is found.
	 */
	public static DialogBehavior fromContext(Context context) {
		Activity activity = Utils.findActivity(context);
		if(activity != null) {
			Window window = activity.getWindow();
			View activityDecorView = window.getDecorView();
			if(activityDecorView != null) {
				return (DialogBehavior) LayoutStyleables.getBehavior(activityDecorView, R.id.behavior_dialog);
			}
		}
		return null;
	}

	public DialogBehavior(Context context, AttributeSet attrs, View view) {
		super(Utils.requireActivity(context), new BehaviorAttributes(context, attrs));

		final TypedArray ta = context.obtainStyledAttributes(LayoutStyleables.dialogBehaviorAttrs);
		useAltScene = ta.getBoolean(0, false);
		ta.recycle();

		// The theme's backgroundDimEnabled decides whether the activity's open transition is left
		// alone on attach.
		noFinishTransition = Utils.resolveBooleanAttr(context, android.R.attr.backgroundDimEnabled);

		view.addOnAttachStateChangeListener(this);

		View activityDecorView = activity.getWindow().getDecorView();
		if(activityDecorView != null) {
			Object dialogBehavior = LayoutStyleables.attachBehavior(this, activityDecorView, R.id.behavior_dialog);
			LayoutStyleables.attachBehavior(this, activityDecorView, R.id.behavior_back_button);

			if(dialogBehavior != null) {
				activityDecorView.postDelayed(new InsetsRunnable(this, 1), 100L);
			}

		}

	}

	@Override public final void onViewAttachedToWindow(View v) {
		if(!attachedOnce) {
			// Set before the checks below, so a failed setup that finishes the activity is not
			// retried on a later attach.
			attachedOnce = true;

			Window window = activity.getWindow();
			Utils.findActivity(activity);

			if(!noFinishTransition) {
				activity.overridePendingTransition(0, 0);
			}

			ViewGroup decorView = (ViewGroup) window.getDecorView();

			// The new callback wraps the existing one, which it receives as its second argument.
			window.setCallback(new DialogWindowCallback(this, window.getCallback()));

			ViewGroup dialogFrame = decorView.findViewById(R.id.dialog_frame);

			// dialog_frame must support touch interception and must have a Scene; if either is
			// missing, the activity is finished.
			if(!(dialogFrame instanceof OnInterceptTouchListenerSupport)) {
				Log.e("DialogHelper", "bad dialog_frame, OnInterceptTouchListenerSupport required dialogFrame=" + dialogFrame, new Exception());

				activity.finish();
				return;
			}

			this.dialogFrame = dialogFrame;

			dialogFrame.setClipToOutline(true);

			final Scene scene = AnimatorBase.findSceneFor(dialogFrame);
			this.scene = scene;
			if(scene == null) {
				activity.finish();
				return;
			}

			Shim dialogShim = decorView.findViewById(R.id.dialog_shim);
			dialogShim.touchHandler = this;

			// No gestures when drag direction isn't set
			if(animationConfig.dragDirection != 0) {
				final ScrollState scrollState = new ScrollState(this, dialogFrame, this, animationConfig);
				this.scrollState = scrollState;
				touchController = new TouchController(this, dialogFrame, activity, scrollState);
				scrollState.target = scene;
				((FastLayout) dialogFrame).touchInterceptor = new DialogTouchInterceptor(this);
				dialogFrame.setOnTouchListener(new DialogTouchListener(this));
			}

			// If dialog_frame is already laid out, state is applied now; otherwise this behavior
			// waits as a layout change listener.
			if(dialogFrame.isAttachedToWindow() && dialogFrame.isLaidOut()) {
				layoutReady = true;
				applyState();
			} else {
				// Wait for dialog_frame layout
				decorView.addOnLayoutChangeListener(this);
			}
		}
	}

	@Override public final void onViewDetachedFromWindow(View v) {
	}

}
