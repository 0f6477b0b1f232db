/*
 * Base activity that routes its lifecycle events to a WidgetState and swaps in theme-managed
 * resources. setTheme stores the application's ThemeManager, and onApplyThemeResource then copies
 * that manager's theme, while applyTheme replaces the resources that getResources returns. Each
 * lifecycle callback forwards an event id to the widgetState, which is built in onCreate and reset
 * to NONE after the destroy event. Back presses go to BackButtonHelper listeners first. Layout
 * inflation uses one lazily created WidgetLayoutInflater.
 */
package com.lanvobex.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.view.LayoutInflater;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ContextHelper;
import unnamed.OrientationLock;
import unnamed.ThemeManager;
import unnamed.WidgetLayoutInflater;
import unnamed.WidgetState;

public abstract class BasePowerWidgetActivity extends Activity implements BackButtonHelper.BackButtonOwner, OrientationLock.OrientationLockOwner, WidgetState.WidgetStateProvider {
	/**
	 * Do not use this, preffer {@link #getActivityHelper()} for retrieving OrientationLock instance.
	 */
	@NonNull private final OrientationLock activityHelper = new OrientationLock(this); 

	@NonNull protected final BackButtonHelper backButtonHelper = new BackButtonHelper();
	
	@NonNull protected WidgetState widgetState = WidgetState.NONE;

	/**
	 * Set in onCreate and in onSaveInstanceState, cleared in onDestroy
	 */
	private Bundle savedState;

	protected boolean resumed;
	
	/**
	 * ThemeManager used for getResources wrapping. Applied when setTheme()
	 */
	@Nullable protected ThemeManager themeManager;
	
	/**
	 * Resources returned by getResources(). The application resources until a ThemeManager theme is applied.
	 */
	@Nullable protected Resources resources;
	
	@Nullable private WidgetLayoutInflater layoutInflater;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// getResources returns this field, so it is null before this point and the application
		// resources until a theme manager replaces them.
		resources = newBase.getApplicationContext().getResources();
	}
	
	/**
	 * Ignores resid, sets the base theme and stores the application's ThemeManager, which is applied in onApplyThemeResource
	 */
	@Override
    public void setTheme(int resid) {
    	Context ctx = getApplication();
    	Context appContext = ctx instanceof Application ? ctx : ctx.getApplicationContext();
    	ThemeManager themeManager = (ThemeManager)appContext.getSystemService("__ThemeManager");
    	if (themeManager == null) {
    		// A missing manager fails immediately instead of leaving the theme unset.
    		throw new AssertionError();
    	}
    	// The manager must be stored before super.setTheme, because the theme callback that
    	// super.setTheme triggers reads this field.
    	this.themeManager = themeManager;
    	super.setTheme(com.lanvobex.audioplayer.unlock.R.style.ActivityTheme_Unlock);
    }
    
    @Override
    protected void onApplyThemeResource(Theme theme, int resid, boolean first) {
    	// When a manager is set, its theme overwrites this theme instead of the resid style being
    	// applied; without a manager the callback applies nothing.
    	if (themeManager != null) {
    		applyTheme(themeManager, (Theme)ContextHelper.unwrapTheme(theme));
    	}
    }
    
    /**
     * Takes the resources and theme of the given ThemeManager.
     */
    public void applyTheme(@NonNull ThemeManager mgr, @NonNull Theme theme) {
    	resources = mgr.getResources();
		theme.setTo(mgr.getTheme());
    }
    
    @Override
    public final Resources getResources() {
    	return resources;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The state is created before super.onCreate so that callbacks reached from there send
		// events to it rather than to NONE.
		widgetState = WidgetState.WidgetStateFactory.create(getApplication(), R.id.null__3);

		savedState = savedInstanceState;
		super.onCreate(savedInstanceState);
		
		widgetState.onEvent(this, R.id.lll1);
	}
	
	/**
	 * Must not be called explicitly
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		widgetState.onEvent(this, R.id.ll11);
	}

	/**
	 * onContentChanged can be called by Android OS independently of any onCreate call
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();

		widgetState.onEvent(this, R.id.l1ll);
	}
	
	@Override
	protected void onDestroy() {
		resumed = false;

		widgetState.onEvent(this, R.id.l11l);
		// Resetting after the destroy event keeps later callbacks, such as onContentChanged, from
		// reaching the destroyed state.
		widgetState = WidgetState.NONE;

		savedState = null;
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		widgetState.onEvent(this, R.id.d);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		
		widgetState.onEvent(this, R.id.b);
	}

	@Override
	protected void onPause() {
		// Pause and stop clear the flag and send their event before super runs, the reverse of
		// onStart and onResume, where super runs first.
		resumed = false;
		widgetState.onEvent(this, R.id.a);
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		resumed = false;
		widgetState.onEvent(this, R.id.e);

		super.onStop();
	}
	
	// Does not call super
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The outgoing bundle replaces the one from onCreate before the event is sent.
		savedState = outState;

		widgetState.onEvent(this, R.id.c);
	}
    
	// Intentionally does not call super
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Nullable
	@Override
	public Object getSystemService(String name) {
		// On main LayoutInflater request we return our WidgetLayoutInflater
		Object requestTarget;
		if (LAYOUT_INFLATER_SERVICE.equals(name)) {
			// getSystemService and getLayoutInflater share this one lazily built instance, so both
			// return the same inflater.
			if (layoutInflater == null) {
				layoutInflater = new WidgetLayoutInflater(this);
			}
			requestTarget = layoutInflater;
		} else {
			requestTarget = super.getSystemService(name);
		}
		return requestTarget;
	}
	
	@NonNull
	@Override
	public LayoutInflater getLayoutInflater() {
		if (layoutInflater == null) {
			this.layoutInflater = new WidgetLayoutInflater(this);
		}
		return layoutInflater;
	}

	@NonNull
	@Override
	public final OrientationLock getActivityHelper() {
		return activityHelper;
	}
	
	@NonNull
	@Override
	public final BackButtonHelper getBackButtonHelper() {
		return backButtonHelper;
	}
	@Override
	public void onBackPressed() {
		// Listeners are asked newest first, and the default back handling runs only if none of
		// them reports the press as handled.
		if (!backButtonHelper.dispatchBackPressed()) {
			super.onBackPressed();
		}
	}
	
	@NonNull
	@Override
	public final WidgetState getWidgetState(int contextId) {
		// Only this activity's own context id is answered locally. Other ids go to the Application
		// when it is a provider; otherwise a RuntimeException names the application.
		if (contextId == R.id.null__3) {
			return widgetState;
		} else {
			Application application = getApplication();
			if (application instanceof WidgetState.WidgetStateProvider) {
				return ((WidgetState.WidgetStateProvider)application).getWidgetState(contextId);
			}
			throw new RuntimeException("app="+application);
		}
	}
}
