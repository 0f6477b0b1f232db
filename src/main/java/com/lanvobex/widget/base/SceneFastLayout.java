/*
 * Wraps FastLayout with a SceneDelegate, built from the XML attributes, that gates layout requests
 * and layout passes. The delegate also takes attached child scenes and reports whether the scene
 * is shown. The delegate itself is handed out as this layout's SceneController. Focus is gated by
 * FocusUtils.canTakeFocus: when it refuses, hasFocusable returns false and addFocusables adds
 * nothing.
 */
package com.lanvobex.widget.base;

import widgetsupport.ChildParams;
import widgetsupport.ChildState;
import widgetsupport.FocusUtils;
import widgetsupport.SceneController;
import widgetsupport.SceneDelegate;
import widgetsupport.SceneHost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class SceneFastLayout extends FastLayout implements SceneController.Listener, SceneHost
{
	protected SceneDelegate sceneDelegate;

	public SceneFastLayout(Context context)
	{
		this(context, null, 0, 0);
	}

	public SceneFastLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0, 0);
	}

	public SceneFastLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		sceneDelegate = new SceneDelegate(this, attrs);
	}

	@Override
	public void requestLayout()
	{
		// The field is still null while the FastLayout constructor runs, so layout requests made
		// during construction are dropped.
		if(sceneDelegate != null && sceneDelegate.canRequestLayout())
		{
			super.requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if(sceneDelegate.canLayout()) super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	@Override
	public final void attachChildScene(View child, ChildParams lp, ChildState state, AttributeSet attrs)
	{
		sceneDelegate.attachChild(child, lp, state, attrs);
	}

	@Override
	public final SceneController getSceneController()
	{
		return sceneDelegate;
	}

	@Override
	public final boolean isSceneShown()
	{
		return sceneDelegate.isShown();
	}

	@Override
	public boolean hasFocusable()
	{
		return super.hasFocusable() && FocusUtils.canTakeFocus(this);
	}

	@Override
	public void addFocusables(ArrayList views, int direction, int focusableMode)
	{
		// Returning early also keeps the focusables of every descendant out of the list.
		if(!FocusUtils.canTakeFocus(this)) return;
		super.addFocusables(views, direction, focusableMode);
	}
}
