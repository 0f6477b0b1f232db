/*
 * Wraps `MenuBaseLayout` and hands menu logic to a `MenuDelegate`, which every constructor
 * creates. The placeholder and menu view checks are forwarded to it. Attaching gives the delegate
 * the back-button helper found from the context and the GUI bus. Detaching clears both before
 * calling super.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import unnamed.BusRef;
import unnamed.ClickDelegate;
import unnamed.MenuBaseLayout;
import unnamed.MenuDelegate;

public class MenuPlaceholderLayout extends MenuBaseLayout implements ClickDelegate {

	private MenuDelegate delegate;

	public MenuPlaceholderLayout(Context context) {
		super(context);
		initDelegate(context, null);
	}

	public MenuPlaceholderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDelegate(context, attrs);
	}

	public MenuPlaceholderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
		initDelegate(context, attrs);
	}

	private void initDelegate(Context context, AttributeSet attrs) {
		this.delegate = new MenuDelegate(context, this, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		MenuDelegate delegate = this.delegate;
		// The helper may be absent; the delegate is added as its listener only when one is found.
		BackButtonHelper helper = BackButtonHelper.findFromContext(delegate.layout.getContext());
		delegate.backButtonHelper = helper;
		if(helper != null) {
			helper.addListener(delegate);
		}
		// The bus is looked up by the `bus_gui` id from the delegate's layout context.
		delegate.guiBus = BusRef.Finder.findBus(delegate.layout.getContext(), com.lanvobex.audioplayer.unlock.R.id.bus_gui);
	}

	@Override
	protected void onDetachedFromWindow() {
		MenuDelegate delegate = this.delegate;
		// `BusRef.NONE` replaces the bus instead of null, and the back-button listener is removed
		// before super detaches the view.
		delegate.guiBus = BusRef.NONE;
		if(delegate.backButtonHelper != null) {
			delegate.backButtonHelper.removeListener(delegate);
			delegate.backButtonHelper = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public final boolean isPlaceholderView(View v) {
		return this.delegate.isPlaceholderView(v);
	}

	@Override
	public final boolean isMenuView(View v) {
		return this.delegate.isMenuView(v);

	}
}
