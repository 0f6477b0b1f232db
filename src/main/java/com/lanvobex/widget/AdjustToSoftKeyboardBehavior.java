/*
 * Keeps a container's margins in step with the system window insets. The top margin follows the
 * top inset immediately. A change in the bottom inset is debounced by 50 ms and then written as
 * the bottom margin of the layout params captured for the container's current scene, after which
 * that scene re-applies its layout. The constructor reads an enabled flag that defaults to true,
 * and only an enabled instance keeps a container and listens for insets.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.Scene;

public class AdjustToSoftKeyboardBehavior implements View.OnApplyWindowInsetsListener, Behavior {
	protected boolean enabled;

	protected ViewGroup container;
	
	/** Bottom margin to apply */
	protected int bottomInset = 0;
	
	public AdjustToSoftKeyboardBehavior(Context context, AttributeSet attrs, View container) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.llll);
		enabled = a.getBoolean(R.styleable.l1li, true);
		a.recycle();
		
		if (enabled) {
			// The container must be a ViewGroup when the behavior is enabled, or this cast throws.
			this.container = (ViewGroup)container;
			
			container.setOnApplyWindowInsetsListener(this);
			/* Content is adjusted here by changing margins instead of default system window fitting */
			container.setFitsSystemWindows(false);
		}
	}

	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		int bottomInset = insets.getSystemWindowInsetBottom();
		int topInset = insets.getSystemWindowInsetTop();
		
		// Top margin always follows the top inset
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams)lp).topMargin = topInset;
			// The listener is only registered on the container, so v here is the container.
			container.requestLayout();
		}

		// Repeated insets with the same bottom value schedule nothing. For example, a change from
		// 0 to 800 posts one adjustment.
		if (enabled && bottomInset != this.bottomInset) {
			this.bottomInset = bottomInset;
			// Dropping the pending run first means a burst of changes within 50 ms produces a
			// single run with the latest bottomInset.
			container.removeCallbacks(adjustRunnable);
			container.postDelayed(adjustRunnable, 50);
		}

		return insets.consumeSystemWindowInsets();
	}
	
	@NonNull
	protected final Runnable adjustRunnable = new Runnable() {
		@Override
		public final void run() {
			Scene scene = Scene.SceneRegistry.findScene(container);
			if (scene != null) {
				int sceneId = scene.getId();
				// Scene id 0 skips the extra update.
				if (sceneId != 0 && sceneId != R.id.l1li) {
					// Also update the params captured under R.id.l1li while another scene is current
					SceneParams.CapturedSceneParams otherParams = (SceneParams.CapturedSceneParams)container.getTag(R.id.l1li);
					if (otherParams != null) {
						ViewGroup.MarginLayoutParams otherLp = (ViewGroup.MarginLayoutParams)otherParams.toLP;
						if (otherLp != null) {
							otherLp.bottomMargin = bottomInset;
						}
					}
				}

				SceneParams.CapturedSceneParams capturedSceneParams = (SceneParams.CapturedSceneParams)container.getTag(sceneId);
				if (capturedSceneParams != null) {
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)capturedSceneParams.toLP;
					if (lp != null) {
						lp.bottomMargin = bottomInset;
					}
					
					// The layout is re-applied only when params were captured for the current
					// scene.
					scene.applyLayout(sceneId, scene.getState(), true /*switchingState*/, null /*notifListener*/);
				}
			}
		}
	};
}
