/*
 * A single manual test that can register the player package with the shadow package manager, then
 * launches the activity and prints the text and visibility of the dialog's views. It then lays out
 * the decor at 480 by 800 and renders it into a bitmap that is written as a PNG. NATIVE graphics
 * mode is what makes the drawing produce real pixels. The file name depends on the player flag, so
 * the output of both runs can be kept side by side.
 */
package com.lanvobex.audioplayer.unlock;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvobex.widget.base.FastTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (see README): launches LauncherRedirectorActivity in Robolectric, prints what the
 * screen shows and saves a PNG of the window under target/. With -Dplayer=installed the player
 * package counts as installed. Not part of the default test run; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Only the exact value "installed" counts; a missing property gives false.
		final boolean player = "installed".equals(System.getProperty("player"));
		if(player) {
			final PackageInfo info = new PackageInfo();
			info.packageName = "com.lanvobex.audioplayer";
			// The package is registered before the activity is built, because the dialog's content
			// depends on whether the player is present.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		final LauncherRedirectorActivity activity = Robolectric.buildActivity(LauncherRedirectorActivity.class).setup().get();
		// Advancing the main looper by one second lets posted work and the in-animation run before
		// the views are read.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		System.out.println("application: " + activity.getApplication().getClass().getName());
		System.out.println("title:       " + text(activity.findViewById(R.id.title)));
		final View msg1 = activity.findViewById(R.id.msg1);
		System.out.println("msg1:        " + (msg1.getVisibility() == View.VISIBLE ? text(msg1) : "(hidden)"));
		// msg2 can span several lines, so each line after the first is indented to line up under
		// the value column.
		System.out.println("msg2:        " + text(activity.findViewById(R.id.msg2)).replace("\n", "\n             "));
		System.out.println("button1:     " + text(activity.findViewById(R.id.button1)));
		final CheckBox box = activity.findViewById(R.id.hide_icon);
		System.out.println("hide icon:   " + (box.getVisibility() == View.VISIBLE ? (box.isChecked() ? "shown, checked" : "shown, unchecked") : "hidden"));

		// The decor is measured and laid out by hand at an exact size, so the picture does not
		// depend on the default display size.
		final View decor = activity.getWindow().getDecorView();
		final int w = 480, h = 800;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist there.
		final File png = new File("target", player ? "start-player.png" : "start.png");
		try(FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window:      " + png.getPath());
	}

	/**
	 * FastTextView is checked first so that its own text getter is used; any other view falls back
	 * to toString, and a null view prints as null.
	 */
	private static String text(final View v) {
		if(v instanceof FastTextView) return ((FastTextView)v).getTextString();
		if(v instanceof TextView) return String.valueOf(((TextView)v).getText());
		return String.valueOf(v);
	}
}
