/*
 * Launches the dialog activity with the choreographer paused, so frames advance only with the
 * looper clock. It then drives key, touch and nested scroll input through the decor view and
 * checks frame alpha, the current scene and whether the activity finishes. Each close path must
 * keep the activity alive while the out transition runs and finish it only at the end.
 */
package com.lanvobex.audioplayer.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.ui.RootViewSceneHelper;

import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.DialogOuterFastLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The back key, a tap on the shim and a drag close the dialog with its out animation. */
@RunWith(RobolectricTestRunner.class)
public class DialogCloseTest {
	LauncherRedirectorActivity activity;
	View decor;
	View frame;

	/** Frames follow the looper clock, so a transition can be seen half way. */
	@Before
	public void showDialog() {
		ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(LauncherRedirectorActivity.class).setup().get();
		// Thirty 20 ms frames (600 ms) let the in transition end, so the frame starts fully
		// opaque.
		step(30);
		decor = activity.getWindow().getDecorView();
		frame = activity.findViewById(R.id.dialog_frame);
		assertEquals(1f, frame.getAlpha(), 0f);
	}

	void step(final int frames) {
		// Each idle advances the looper clock by 20 ms, one frame.
		for(int i = 0; i < frames; i++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	void touch(final int action, final float x, final float y) {
		final long now = SystemClock.uptimeMillis();
		final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Sent through the decor view so the whole view tree sees it.
		decor.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The out transition runs over several frames, and the activity finishes only at its end. */
	void assertAnimatesOutAndFinishes() {
		// After 60 ms alpha lies strictly between 0 and 1; after 300 ms more the activity finishes
		// and the scene id is 0.
		step(3);
		assertFalse(activity.isFinishing());
		assertTrue(frame.getAlpha() > 0f && frame.getAlpha() < 1f);
		step(15);
		assertTrue(activity.isFinishing());
		assertEquals(0, ((RootViewSceneHelper)DialogBehavior.fromContext(activity).scene).sceneId);
	}

	@Test
	public void backKeyClosesIt() {
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertAnimatesOutAndFinishes();
	}

	@Test
	public void tapOnTheShimClosesIt() {
		// The corner point (5, 5) lies on the shim, outside the dialog frame.
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		touch(MotionEvent.ACTION_UP, 5, 5);
		assertAnimatesOutAndFinishes();
	}

	@Test
	public void dragAwayClosesIt() {
		final int[] loc = new int[2];
		frame.getLocationInWindow(loc);
		// The centre of the frame, 10 px below its top edge.
		final float x = loc[0] + frame.getWidth() / 2f, y = loc[1] + 10;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Ten moves of 30 px, one frame apart, pull the finger 300 px down.
		for(int i = 1; i <= 10; i++) {
			step(1);
			touch(MotionEvent.ACTION_MOVE, x, y + i * 30);
		}
		// The dialog follows the finger.
		assertTrue(frame.getAlpha() < 1f);
		assertFalse(activity.isFinishing());
		touch(MotionEvent.ACTION_UP, x, y + 300);
		step(15);
		assertTrue(activity.isFinishing());
	}

	/** A drag short of the commit threshold, released slowly, puts the dialog back. */
	@Test
	public void aShortDragSnapsBack() {
		final int[] loc = new int[2];
		frame.getLocationInWindow(loc);
		final float x = loc[0] + frame.getWidth() / 2f, y = loc[1] + 10;
		touch(MotionEvent.ACTION_DOWN, x, y);
		step(1);
		// Three moves of 20 px, 60 px in all, stay short of the commit distance.
		for(int i = 1; i <= 3; i++) {
			step(1);
			touch(MotionEvent.ACTION_MOVE, x, y + i * 20);
		}
		assertTrue(frame.getAlpha() < 1f);
		// The finger rests for 600 ms before release, so the release is slow and the drag does not
		// close the dialog.
		step(30);
		touch(MotionEvent.ACTION_UP, x, y + 60);
		step(30);
		assertFalse(activity.isFinishing());
		assertEquals(1f, frame.getAlpha(), 0f);
	}

	/** A nested scroll drags the dialog from where the pull passes the touch slop, as a touch does. */
	@Test
	public void aNestedScrollDragsPastTheSlop() {
		final DialogOuterFastLayout outer = (DialogOuterFastLayout)frame;
		final View child = activity.findViewById(R.id.msg2);
		assertTrue(outer.onStartNestedScroll(child, child, View.SCROLL_AXIS_VERTICAL));
		// The first pull equals the touch slop and the second adds 30, yet alpha stays 1 after a
		// frame; only the third pull of 30 moves the dialog.
		outer.onNestedScroll(child, 0, 0, 0, -ViewConfiguration.get(activity).getScaledTouchSlop());
		outer.onNestedScroll(child, 0, 0, 0, -30);
		step(1);
		assertEquals(1f, frame.getAlpha(), 0f);
		outer.onNestedScroll(child, 0, 0, 0, -30);
		step(1);
		assertTrue(frame.getAlpha() < 1f);
	}

	/** A toast with auto-hide animates in, then hides the dialog. */
	@Test
	public void aToastWithAutoHideShowsThenHides() {
		DialogBehavior.fromContext(activity).showToast(true, true);
		// After 300 ms the toast scene is current; 1.2 s more without input hides the dialog and
		// finishes the activity.
		step(15);
		assertEquals(R.id.scene_dialog_in_toast, ((RootViewSceneHelper)DialogBehavior.fromContext(activity).scene).sceneId);
		assertFalse(activity.isFinishing());
		step(60);
		assertTrue(activity.isFinishing());
	}
}
