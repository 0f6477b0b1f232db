/*
 * Drives a view that collapses and expands through scene changes inside its parent Scene. Touches
 * go to a TouchController backed by a ScrollState, which calls back into this behavior to ask
 * whether dragging or scrolling is allowed and to snap to a target. An optional StateCallback
 * delegate, when set, overrides the defaults taken from BehaviorAttributes. The parent Scene is
 * found on attach, and until then most checks return their default.
 */
package com.lanvobex.widget.base;

import app.ui.BackKeyListener;
import app.ui.BehaviorAttributes;
import app.ui.Dismissable;
import app.ui.Enablable;
import app.ui.LayoutStyleables;
import app.ui.RootViewSceneHelper;
import app.ui.Scene;
import app.ui.ScrollState;
import app.ui.StateCallback;
import app.ui.SwipeDirectionListener;
import app.ui.TouchController;
import app.ui.ViewBehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CollapsableBehavior implements ViewBehavior, Dismissable, Enablable, View.OnAttachStateChangeListener, View.OnTouchListener, BackKeyListener, SwipeDirectionListener {
	public final View view;

	public ScrollState collapseHandler;

	public TouchController touchHandler;
	public StateCallback delegate;

	public Scene parentState;

	public BehaviorAttributes config;

	public CollapsableBehavior(Context context, AttributeSet attrs, View view) {
		config = new BehaviorAttributes(context, attrs);
		this.view = view;
		// The ScrollState must exist before the TouchController, which is built around it.
		collapseHandler = new ScrollState(this, view, this, config);
		LayoutStyleables.initBehaviorView(view);

		touchHandler = new TouchController(this, view, context, collapseHandler);
		delegate = null;

		view.addOnAttachStateChangeListener(this);
		view.setOnTouchListener(this);
	}

	@Override public final void onViewAttachedToWindow(View v) {
		Scene parentState = LayoutStyleables.findParentScene(v);
		this.parentState = parentState;
		if(parentState == null) {
			// The view must sit inside a Scene when attached, otherwise attachment fails with this
			// exception.
			throw new RuntimeException();
		}
		collapseHandler.parentState = parentState;
	}

	@Override public final void onViewDetachedFromWindow(View v) {
	}

	@Override public final void onDirectionChanged(int newDirection, boolean exitingAnimation) {
		StateCallback delegate = this.delegate;
		if(delegate != null){
			final boolean isVisible = delegate.isVisible();
			// The two conditions are exact opposites: update runs when exitingAnimation differs
			// from isVisible and hide runs when they match, so a visible view that is exiting gets
			// hidden.
			if((!exitingAnimation && isVisible) || (exitingAnimation && !isVisible)) {
				delegate.update();
			} else if((!exitingAnimation && !isVisible) || (exitingAnimation && isVisible)) {
				delegate.hide();
			}
		}
	}

	@Override public final int getViewHeight() {
		return this.view.getHeight();
	}

	@Override public final int getTargetOffset(){
		// Integer.MIN_VALUE marks no target while dragging, and snapToTarget skips that value.
		return !isDragging() ? (delegate != null ? delegate.getDirection() : config.backgroundResId) : Integer.MIN_VALUE;
	}

	@Override public final void setTarget(boolean visible) {
		final StateCallback delegate = this.delegate;
		if(delegate != null) {
			delegate.show();
		}
	}

	@Override public final boolean isShown() {
		return delegate != null ? delegate.isActive() : true;
	}

	@Override public final void toggle() {
		final StateCallback delegate = this.delegate;
		if(delegate != null) {
			delegate.clear();
		}
	}

	@Override
	public final boolean collapseIfHidden() {
		final TouchController touchHandler = this.touchHandler;
		ScrollState collapseHandler = (ScrollState) touchHandler.scrollState;
		if(collapseHandler.dragState == 0){
			// Assumes the controller's gesture listener implements Dismissable; dragState 0 snaps
			// with fast animation and reports the call as handled.
			final Dismissable dismissable = (Dismissable) touchHandler.gestureListener;
			dismissable.snapToTarget(true);
			return true;
		}
		return false;
	}

	@Override public final boolean canScroll() {
		final BehaviorAttributes configuration = this.config;
		// The default target scene id comes from config.iconResId. A delegate replaces it, but
		// only after reporting isCanceled; otherwise scrolling is refused outright.
		int targetSceneId = configuration.iconResId;
		final StateCallback delegate = this.delegate;
		if(delegate != null) {
			if(!delegate.isCanceled()) {
				return false;
			}
			targetSceneId = delegate.getTargetSceneId();
		}

		final Scene parentState = this.parentState;
		if(parentState != null) {
			final RootViewSceneHelper sceneHelper = (RootViewSceneHelper) parentState;
			final int sceneId = sceneHelper.sceneId;
			final boolean sceneMatches = (sceneId == targetSceneId);
			// Scrolling is allowed when the parent scene already shows the target, or when its
			// state is 1 and the view counts as dragging by the same rule isDragging uses. Before
			// attach, parentState is null and this returns false.
			if((sceneHelper.state == 1 && (delegate != null ? delegate.isVisible() : (sceneId == configuration.backgroundResId))) || sceneMatches) {
				return true;
			}
		}
		return false;
	}

	@Override public final boolean canDrag(boolean allowTouchCapture) {
		return delegate != null ? delegate.isEnabled() : true;
	}

	@Override public final boolean onTouch(View v, MotionEvent event) {
		// Consume all
		int r = touchHandler.dispatchTouch(event);
		// dispatchTouch may return only -1, 0 or 1, and each of these is consumed; any other value
		// fails an assertion.
		switch(r) {
			case -1:
			case 0:
			case 1:
				return true;
			default:
				throw new AssertionError();
		}
	}

	@Override public final boolean onInterceptTouch(MotionEvent event) {
		touchHandler.handleTouchEvent(event);
		return true;
	}

	@Override public final void snapToTarget(boolean fastAnimation) {
		if(parentState != null) {
			final StateCallback delegate = this.delegate;
			final boolean dragging = isDragging();
			if(!dragging) {
				final int direction = delegate != null ? delegate.getDirection() : config.backgroundResId;
				if(direction != Integer.MIN_VALUE) {
					final RootViewSceneHelper sceneHelper = (RootViewSceneHelper) parentState;
					// A result of 1 from setSceneNow starts a transition timed by
					// config.animExitTimeS, with this behavior as listener.
					int newState = sceneHelper.setSceneNow(direction, false, false, false);
					if(newState == 1) {
						sceneHelper.startTransition(true, 0f, config.animExitTimeS, 0, 0f, this);
					}
				}
			}
		}
	}

	public final boolean isDragging(){
		if(parentState != null){
			final RootViewSceneHelper sceneHelper = (RootViewSceneHelper) parentState;
			final int sceneId = sceneHelper.sceneId;
			final StateCallback delegate = this.delegate;
			// Without a delegate, dragging means the parent scene id equals
			// config.backgroundResId; with one, it means delegate.isVisible().
			if((delegate == null && sceneId == config.backgroundResId) || (delegate != null && delegate.isVisible())){
				return true;
			}
		}
		return false;
	}

}
