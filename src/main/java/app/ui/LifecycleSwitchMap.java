/*
 * Builds lookup tables that turn enum ordinals into case numbers starting at 1, for switches over
 * Lifecycle.Event and LifecycleState; any slot that is not set stays 0.
 */
package app.ui;

import androidx.lifecycle.Lifecycle;

/**
 * Ordinal maps for switches over {@link Lifecycle.Event} and {@link LifecycleState}.
 */
public abstract class LifecycleSwitchMap {
	public static final int[] eventSwitchMap = new int[Lifecycle.Event.values().length];
	public static final int[] stateSwitchMap;

	static {
		// Each assignment is guarded on its own, so a missing enum constant leaves only its own
		// slot at 0 instead of failing class initialisation.
		try {
			eventSwitchMap[Lifecycle.Event.ON_CREATE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			eventSwitchMap[Lifecycle.Event.ON_STOP.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			eventSwitchMap[Lifecycle.Event.ON_START.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			eventSwitchMap[Lifecycle.Event.ON_PAUSE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			eventSwitchMap[Lifecycle.Event.ON_RESUME.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			eventSwitchMap[Lifecycle.Event.ON_DESTROY.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			eventSwitchMap[Lifecycle.Event.ON_ANY.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		stateSwitchMap = new int[LifecycleState.values().length];
		try {
			// State slots are set by raw ordinal, so the order of LifecycleState's constants
			// decides each mapping: ordinal 2 gets case 1 and ordinal 0 gets case 4.
			stateSwitchMap[2] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			stateSwitchMap[3] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			stateSwitchMap[4] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			stateSwitchMap[0] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			stateSwitchMap[1] = 5;
		} catch (NoSuchFieldError e) {}
	}
}
