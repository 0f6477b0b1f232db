/*
 * Adds a MenuHelper to the scene-aware layout, and the helper answers key navigation and unhandled
 * focus moves. Every constructor builds the helper right after the superclass constructor, so the
 * helper exists before any attach or key event. Attaching to a window attaches the helper.
 * Detaching marks the helper detached and drops it from its registry before the superclass
 * detaches. Both focus searches run FocusFinder first and pass its result through
 * FocusUtils.resolveFocus.
 */
package com.lanvobex.widget.base;

import widgetsupport.DetachState;
import widgetsupport.FocusUtils;
import widgetsupport.MenuHelper;
import widgetsupport.NavigationHandler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;

public class MenuPlaceholderLayout extends SceneFastLayout implements NavigationHandler
{
	private MenuHelper menuHelper;

	public MenuPlaceholderLayout(Context context)
	{
		super(context);
		initHelper(context, null);
	}

	public MenuPlaceholderLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initHelper(context, attrs);
	}

	public MenuPlaceholderLayout(Context context, AttributeSet attrs, int defStyle)
	{
		// Passes 0 as the default style resource, which matches what the shorter constructors end
		// up passing.
		super(context, attrs, defStyle, 0);
		initHelper(context, attrs);
	}

	private void initHelper(Context context, AttributeSet attrs)
	{
		menuHelper = new MenuHelper(context, this, attrs);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		menuHelper.attach();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		MenuHelper helper = this.menuHelper;
		helper.detachState = DetachState.DETACHED;
		// Unregister the helper from its registry, if any
		if(helper.registry != null)
		{
			helper.registry.unregister(helper);
			// Clearing the reference keeps a later detach from unregistering the helper twice.
			helper.registry = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public final boolean onKeyNavigation(View v)
	{
		return  menuHelper.onKeyNavigation(v);
	}

	@Override
	public final boolean onKeyReleaseNavigation(View v)
	{
		return  menuHelper.onKeyReleaseNavigation(v);
	}

	/**
	 * Resolves the next focus found by FocusFinder through FocusUtils
	 */
	@Override
	public View focusSearch(int direction)
	{
		return FocusUtils.resolveFocus(this, FocusFinder.getInstance().findNextFocus(this, null, direction));
	}

	@Override
	public View focusSearch(View focused, int direction)
	{
		focused = FocusFinder.getInstance().findNextFocus(this, focused, direction);
		return FocusUtils.resolveFocus(this, focused);
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction)
	{
		// The focused view and the direction are ignored, and the helper alone decides whether the
		// move is consumed.
		return menuHelper.onUnhandledMove();
	}
}
