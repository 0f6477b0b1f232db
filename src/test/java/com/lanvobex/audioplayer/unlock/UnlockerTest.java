/*
 * Robolectric tests of the unlocker's dialog. They check its texts and buttons, what the main
 * button starts with and without the player package, and that the dialog stays when that start
 * fails. They also cover the hide-icon box, which enables and disables the launcher component, and
 * show that the exported redirector opens the same dialog while the launcher entry is disabled.
 * Every launch and tap is followed by two seconds of main looper time, so animations and posted
 * work finish before the asserts. installPlayer has to run before launch, because the dialog reads
 * the package state when it is set up.
 */
package com.lanvobex.audioplayer.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.ui.RootViewSceneHelper;

import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.base.FastTextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The dialog, with and without the player, and the hide-icon box. */
@RunWith(RobolectricTestRunner.class)
public class UnlockerTest {
	/**
	 * The launcher entry is named by package and class strings, so the PackageManager
	 * enabled-state calls can address it.
	 */
	static final ComponentName LAUNCHER = new ComponentName("com.lanvobex.audioplayer.unlock",
			"com.lanvobex.audioplayer.unlock.LauncherRedirectorActivity");

	static void installPlayer() {
		final PackageInfo info = new PackageInfo();
		info.packageName = "com.lanvobex.audioplayer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Launches the unlocker as the launcher does and lets the in-animation run. */
	static LauncherRedirectorActivity launch() {
		return launch(Robolectric.buildActivity(LauncherRedirectorActivity.class));
	}

	/**
	 * Generic so that one launch path serves both activity classes, including controllers built
	 * with an explicit intent.
	 */
	static <T extends RedirectorActivity> T launch(final ActivityController<T> controller) {
		final T activity = controller.setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return activity;
	}

	/**
	 * performClick runs the listener at once, and the idle afterwards lets any closing animation
	 * and finish complete.
	 */
	static void tap(final View v) {
		v.performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	static String text(final View v) {
		// Any view that is not a FastTextView is cast to TextView, so passing some other kind of
		// view throws ClassCastException.
		return v instanceof FastTextView ? ((FastTextView)v).getTextString() : ((TextView)v).getText().toString();
	}

	@Test
	public void opensTheDialog() {
		final LauncherRedirectorActivity activity = launch();
		assertTrue(activity.getApplication() instanceof com.lanvobex.audioplayer.unlock.Application);
		assertEquals(activity.getString(R.string.unlocker), text(activity.findViewById(R.id.title)));
		// msg2 is three resource strings joined with a blank line between each.
		assertEquals(activity.getString(R.string.install_trial_version_msg) + "\n\n" + activity.getString(R.string.unlocker_remove_msg)
				+ "\n\n" + activity.getString(R.string.unlocker_free_reinstall_msg), text(activity.findViewById(R.id.msg2)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.button2).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.separator3).getVisibility());
		// It has animated in to its shown scene.
		assertEquals(R.id.scene_dialog_in, ((RootViewSceneHelper)DialogBehavior.fromContext(activity).scene).sceneId);
		final View frame = activity.findViewById(R.id.dialog_frame);
		assertEquals(View.VISIBLE, frame.getVisibility());
		// Full alpha and no translation show that the in-animation reached its end within the two
		// seconds idled in launch.
		assertEquals(1f, frame.getAlpha(), 0f);
		assertEquals(0f, frame.getTranslationY(), 0f);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutThePlayerOpensTheStorePage() {
		final LauncherRedirectorActivity activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.msg1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.hide_icon).getVisibility());
		final FastButton button1 = activity.findViewById(R.id.button1);
		assertEquals(activity.getString(R.string.install), button1.getTextString());
		tap(button1);
		// getNextStartedActivity removes and returns the oldest recorded start, which here is the
		// one made by the tap.
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The store page URI is built around the player's package name.
		assertEquals("market://details?id=com.lanvobex.audioplayer", started.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withThePlayerStartsIt() {
		installPlayer();
		final LauncherRedirectorActivity activity = launch();
		assertEquals(View.GONE, activity.findViewById(R.id.msg1).getVisibility());
		final FastButton button1 = activity.findViewById(R.id.button1);
		assertEquals(activity.getString(R.string.start_poweramp), button1.getTextString());
		tap(button1);
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertEquals(new ComponentName("com.lanvobex.audioplayer", "com.lanvobex.audioplayer.StartupActivity"), started.getComponent());
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of that activity forward
		// instead of stacking a new one.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFailedStartIsLoggedAndTheDialogStays() {
		// checkActivities(true) makes a start throw when nothing resolves the intent; nothing is
		// registered here, so the tap's start fails, and the asserts show the failure is caught
		// and the dialog stays open.
		shadowOf((Application)RuntimeEnvironment.getApplication()).checkActivities(true);
		final LauncherRedirectorActivity activity = launch();
		tap(activity.findViewById(R.id.button1));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void hidesAndShowsTheLauncherIconBeforeAndroid10() {
		installPlayer();
		// SDK_INT is forced to 28 through reflection, so the code takes its path for releases
		// before Android 10.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		final ActivityController<LauncherRedirectorActivity> controller = Robolectric.buildActivity(LauncherRedirectorActivity.class);
		// The component is disabled before launch, so the box must start checked to reflect the
		// hidden icon.
		pm.setComponentEnabledSetting(LAUNCHER, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		final LauncherRedirectorActivity activity = launch(controller);
		final CheckBox box = activity.findViewById(R.id.hide_icon);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(box.isChecked());

		// The first tap unchecks the box, which enables the component and shows the icon_shown
		// toast; the second tap undoes both and shows icon_hidden.
		tap(box);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(LAUNCHER));
		assertEquals(activity.getString(R.string.icon_shown), ShadowToast.getTextOfLatestToast());
		tap(box);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(LAUNCHER));
		assertEquals(activity.getString(R.string.icon_hidden), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noHideIconBoxFromAndroid10() {
		installPlayer();
		// This runs at the default Robolectric SDK level, which the test expects to be Android 10
		// or later.
		assertEquals(View.GONE, launch().findViewById(R.id.hide_icon).getVisibility());
	}

	@Test
	public void thePlayerOpensTheRedirectorWhileTheLauncherEntryIsDisabled() throws Exception {
		final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		pm.setComponentEnabledSetting(LAUNCHER, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		final ComponentName redirector = new ComponentName(LAUNCHER.getPackageName(), RedirectorActivity.class.getName());
		// The redirector has to be exported so that the player package can start it from outside.
		assertTrue(pm.getActivityInfo(redirector, 0).exported);
		// An explicit component intent, like the one another app would send.
		final RedirectorActivity activity = launch(Robolectric.buildActivity(RedirectorActivity.class, new Intent().setComponent(redirector)));
		assertEquals(activity.getString(R.string.unlocker), text(activity.findViewById(R.id.title)));
		// Full alpha shows that the dialog also animates all the way in through this entry point.
		assertEquals(1f, activity.findViewById(R.id.dialog_frame).getAlpha(), 0f);
	}
}
