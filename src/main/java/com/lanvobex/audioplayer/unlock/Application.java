/*
 * Holds the application's single ThemeManager and applies its theme when the app is created and
 * again on each configuration change. Other code can reach that manager through getSystemService
 * with a reserved name or through getPrefs. Message-bus and state-bus lookups are passed straight
 * to registries inherited from the base class.
 */
package com.lanvobex.audioplayer.unlock;

import app.ui.Checks;
import app.ui.StateBusProvider;
import app.ui.ThemeManager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.BasePowerWidgetApplication;

public class Application extends BasePowerWidgetApplication {
	/**
	 * Built during construction, before attachBaseContext and onCreate run, so the same instance
	 * is returned for the whole process lifetime.
	 */
	public final ThemeManager themeManager = new ThemeManager(this, this);

	@Override
	public final Object getSystemService(final String name) {
		// The reserved name short-circuits the platform lookup; a null name throws here.
		if(name.equals("__ThemeManager")) return themeManager;
		return super.getSystemService(name);
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		setTheme(themeManager.themeFor(this));
	}

	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		// The theme for the new configuration is set before the base class handles the change.
		themeManager.app.setTheme(themeManager.themeFor(themeManager.context));
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final MsgBus getBus(final int code) {
		return busRegistry.getBus(code);
	}

	@Override
	public final StateBusProvider getStateBusProvider() {
		return stateBusRegistry.accessor;
	}

	@Override
	public final StateBus getStateBus(final int id) {
		return stateBusRegistry.getBus(id);
	}

	@Override
	public final String getAppName() {
		return getPackageName();
	}

	@Override
	public final void attachBaseContext(final Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public final Resources getAppResources() {
		final Resources resources = super.getResources();
		Checks.checkNotNull(resources);
		return resources;
	}

	@Override
	public final ThemeManager getPrefs() {
		Checks.checkNotNull(themeManager);
		return themeManager;
	}
}
