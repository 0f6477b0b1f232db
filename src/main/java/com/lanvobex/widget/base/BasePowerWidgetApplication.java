/*
 * Application base that owns the app's message buses and state buses, hands them out as
 * BusProvider and StateBusProvider, and is itself the StateBus for bus_app. It counts created and
 * started activities from lifecycle messages arriving on bus_app_cmd and bus_gui, exposes the
 * counts through getIntState, and announces started-count changes on appBus, which is also its
 * state message bus. Setup happens once in attachBaseContext, and onCreate adds the gui
 * subscription.
 */
package com.lanvobex.widget.base;

import app.ui.BusProvider;
import app.ui.MsgBusRegistry;
import app.ui.PlatformInfo;
import app.ui.StateBusProvider;
import app.ui.StateBusRegistry;
import app.ui.ThemeManager;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanvobex.audioplayer.unlock.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

public abstract class BasePowerWidgetApplication extends Application implements BusProvider, StateBusProvider, StateBus,
		MsgBus.MsgBusSubscriber {

	public final MsgBusRegistry busRegistry = new MsgBusRegistry();
	public final StateBusRegistry stateBusRegistry = new StateBusRegistry();

	/**
	 * Bus fields are fetched from busRegistry during construction, before attachBaseContext runs.
	 */
	public final MsgBus appBus = busRegistry.getBus(R.id.bus_app);
	public final MsgBus guiBus = busRegistry.getBus(R.id.bus_gui);

	public final MsgBus appCmdBus = busRegistry.getBus(R.id.bus_app_cmd);

	/**
	 * Counts activities between create and destroy, while activeActivityCount counts those between
	 * start and stop; neither goes below zero.
	 */
	public int liveActivityCount;
	public int activeActivityCount;
	public boolean baseContextAttached;

	@Override public void attachBaseContext(final Context base) {
		super.attachBaseContext(base);

		// Keeps subscription and registration to one run even if attachBaseContext is called
		// again.
		if(!baseContextAttached) {
			baseContextAttached = true;

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				try {
					// Class.forName loads and initializes AsyncTask here, on the calling thread.
					Class.forName("android.os.AsyncTask");
				} catch (ClassNotFoundException e1) {
				}
			}

			// Forces static initialization of PlatformInfo
			boolean platformSupported = PlatformInfo.supported;

			final Resources res = getResources();

			DisplayMetrics dm = null;
			try {
				dm = res.getDisplayMetrics();

				int sizeCat = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

				if(sizeCat != Configuration.SCREENLAYOUT_SIZE_XLARGE && sizeCat == Configuration.SCREENLAYOUT_SIZE_LARGE) {
					Math.max(dm.widthPixels, dm.heightPixels);
				}

				final int heightToWidth = dm.heightPixels / dm.widthPixels;
			} catch(Throwable e) {
				// A failure while reading display metrics is only logged, and startup continues.
				Log.e("Platform", "", e);
			}

			appCmdBus.subscribe(this);
			stateBusRegistry.register(this);

			// Registered both in the registry and with its accessor, which is the provider
			// getStateBusProvider returns.
			stateBusRegistry.accessor.register(this);
		}
	}

	@Override public StateBusProvider getStateBusProvider() {
		return stateBusRegistry.accessor;
	}

	@Override public final int getIntState(int id) {
		int r = 0;
		switch(id) {
			case R.id.state_app_live_activities:
				r = liveActivityCount;
				break;

			case R.id.state_app_active_activities:
				r = activeActivityCount;
				break;
		}

		return r;
	}

	@Override public final MsgBus getStateMsgBus() {
		return appBus;
	}

	@Override public Object getSystemService(String name) {
		return super.getSystemService(name);
	}

	/**
	 * The bus argument is ignored, so a message is handled the same whichever subscribed bus
	 * delivers it. Start and stop dispatch arg1 as the new count and arg2 as 1 for start or 0 for
	 * stop: with two started activities, one stop dispatches (1, 0). Create and destroy changes
	 * are not announced.
	 */
	@Override public final void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object object) {
		if(msg == R.id.msg_activity_on_create) {
			liveActivityCount++;
		} else if(msg == R.id.msg_activity_on_destroy) {
			if(liveActivityCount > 0) {
				liveActivityCount--;
			}
		} else if(msg == R.id.msg_activity_on_start) {
			activeActivityCount++;
			appBus.dispatch(this, R.id.msg_app_active_activities_change, activeActivityCount, 1, null);
		} else if(msg == R.id.msg_activity_on_stop) {
			if(activeActivityCount > 0) {
				activeActivityCount--;
			}
			appBus.dispatch(this, R.id.msg_app_active_activities_change, activeActivityCount, 0, null);
		}

	}

	@Override public final boolean getBooleanState(int id) {
		return false;
	}

	@Override public final long getLongState(int id) {
		return 0;
	}

	@Override public final float getFloatState(int id) {
		return 0;
	}

	@Override public final String getStringState(int id) {
		return null;
	}

	@Override public final Object getObjectState(int id) {
		return null;
	}

	@Override public final int getStateBusId() {
		return R.id.bus_app;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		guiBus.subscribe(this);
	}

	@Override public MsgBus getBus(int id) {
		return busRegistry.getBus(id);
	}

	@Override public StateBus getStateBus(int id) {
		return stateBusRegistry.getBus(id);
	}

	public abstract String getAppName();

	public abstract Resources getAppResources();

	public static BasePowerWidgetApplication fromContext(Context context) {
		Context applicationContext = context.getApplicationContext();
		if(applicationContext instanceof BasePowerWidgetApplication) {
			return (BasePowerWidgetApplication) applicationContext;
		}
		// Fallback search starting from the application context; the result is null when no
		// BasePowerWidgetApplication is found.
		applicationContext = Utils.findContextOfType(context.getApplicationContext(), Application.class);
		if(applicationContext != null && BasePowerWidgetApplication.class.isAssignableFrom(applicationContext.getClass())) {
			return (BasePowerWidgetApplication) applicationContext;
		}
		return null;
	}

	public abstract ThemeManager getPrefs();

}
