/*
 * Runs the real application under Robolectric and checks four things: activity themes gain the
 * skin styles; a missing skin style or dialogLayout attribute stops activity creation; activity
 * lifecycle changes reach the app bus and app state; and the navigation bar colour follows the
 * caller's intent extras.
 */
package com.lanvobex.audioplayer.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.BadSkinException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The themes from ThemeManager, and the app-wide buses. */
@RunWith(RobolectricTestRunner.class)
public class AppThemeAndBusTest {
	final Application app = (Application)RuntimeEnvironment.getApplication();

	/**
	 * Returns null when the attribute does not resolve, so a caller reading a field of the result
	 * fails the test with NullPointerException.
	 */
	static TypedValue resolve(final Resources.Theme theme, final int attr) {
		final TypedValue value = new TypedValue();
		return theme.resolveAttribute(attr, value, true) ? value : null;
	}

	@Test
	public void themesComeFromTheThemeManager() {
		// The application field and the service lookup give the same instance.
		assertSame(app.themeManager, app.getSystemService("__ThemeManager"));
		final LauncherRedirectorActivity activity = Robolectric.buildActivity(LauncherRedirectorActivity.class).setup().get();
		// The skin styles and the dialog_LauncherRedirectorActivity style are applied to the activity theme.
		assertEquals(R.layout.dialog, resolve(activity.getTheme(), R.attr.dialogLayout).resourceId);
		assertEquals(R.style.BaseSkinStyles_Unlock, resolve(activity.getTheme(), R.attr.baseSkinStyles).resourceId);

		// A configuration change puts the skin theme back on the application.
		app.setTheme(android.R.style.Theme_Material);
		assertTrue(resolve(app.getTheme(), android.R.attr.windowActionBar).data != 0);
		app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
		assertEquals(0, resolve(app.getTheme(), android.R.attr.windowActionBar).data);
	}

	@Test
	public void aSkinWithoutItsRequiredStylesFails() {
		final Resources.Theme plain = app.getResources().newTheme();
		plain.applyStyle(android.R.style.Theme_Material, true);
		// The application theme loses the skin styles, and the activity theme starts from it, so
		// creation must fail.
		app.getTheme().setTo(plain);
		try {
			Robolectric.buildActivity(LauncherRedirectorActivity.class).setup();
			fail();
		} catch(RuntimeException e) {
			// The BadSkinException may arrive wrapped by the activity launch, so the cause chain
			// is walked until it is found or runs out.
			Throwable cause = e;
			while(cause != null && !(cause instanceof BadSkinException)) cause = cause.getCause();
			assertTrue(String.valueOf(e), cause instanceof BadSkinException);
		}
	}

	@Test
	public void aThemeWithoutDialogLayoutFails() {
		// Built without setup, so onCreate can be called by hand after the theme is replaced.
		final LauncherRedirectorActivity activity = Robolectric.buildActivity(LauncherRedirectorActivity.class).get();
		final Resources.Theme plain = app.getResources().newTheme();
		plain.applyStyle(android.R.style.Theme_Material, true);
		activity.getTheme().setTo(plain);
		try {
			activity.onCreate(null);
			fail();
		} catch(RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("no dialogLayout attr"));
		}
	}

	@Test
	public void activityLifecycleReachesTheApplication() {
		final List<int[]> changes = new ArrayList<>();
		app.appBus.subscribe((bus, msg, arg1, arg2, object) -> {
			if(msg == R.id.msg_app_active_activities_change) changes.add(new int[] {arg1, arg2});
		});
		final ActivityController<LauncherRedirectorActivity> controller = Robolectric.buildActivity(LauncherRedirectorActivity.class).setup();
		// After setup the activity counts as both live and active; stop lowers only the active
		// count, and destroy lowers the live count.
		assertEquals(1, app.getIntState(R.id.state_app_live_activities));
		assertEquals(1, app.getIntState(R.id.state_app_active_activities));
		controller.pause().stop();
		assertEquals(1, app.getIntState(R.id.state_app_live_activities));
		assertEquals(0, app.getIntState(R.id.state_app_active_activities));
		controller.destroy();
		assertEquals(0, app.getIntState(R.id.state_app_live_activities));
		// Draining the main looper lets posted messages arrive before they are counted.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// Only two messages arrive: first with both arguments 1, then with both 0.
		assertEquals(2, changes.size());
		assertEquals(1, changes.get(0)[0]);
		assertEquals(1, changes.get(0)[1]);
		assertEquals(0, changes.get(1)[0]);
		assertEquals(0, changes.get(1)[1]);
	}

	/**
	 * Each call launches a fresh activity with the given extras and reads its window's navigation
	 * bar colour.
	 */
	static int navigationBarColor(final Intent intent) {
		return Robolectric.buildActivity(LauncherRedirectorActivity.class, intent).setup().get().getWindow().getNavigationBarColor();
	}

	@Test
	public void theNavigationBarMatchesTheCaller() {
		// A light caller and a dark caller each get their own fixed colour.
		assertEquals(0xfff5f5f5, navigationBarColor(new Intent().putExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_IS_LIGHT", true)));
		assertEquals(0xff000000, navigationBarColor(new Intent().putExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_IS_LIGHT", false)));
		// An explicit colour wins over the light/dark match.
		assertEquals(0xff123456, navigationBarColor(new Intent().putExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_IS_LIGHT", true)
				.putExtra("EXTRA_PARENT_SYSTEMUI_NAVBAR_COLOR", 0xff123456)));
	}
}
