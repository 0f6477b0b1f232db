/*
 * Robolectric tests of the custom text view and the attach-based layout, each built from attribute
 * sets against a real LauncherRedirectorActivity so that resources and styles resolve as they do
 * in the app. The text tests build a FastTextView and, where needed, measure and lay it out at 200
 * by 100. They then drive applyStyle, onDraw and restoreStyle with a SceneParams and check the
 * paint state, the drawable bounds or where the text is drawn. The layout tests add fixed-size
 * children through child and measure with no bounds. The last test puts a group that skips
 * traversal into the window and checks that the back key still ends the activity.
 */
package com.lanvobex.audioplayer.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ui.NoTraverseGroup;
import app.ui.SceneParams;
import app.ui.TextAttributes;

import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.FastTextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowLooper;

/** FastTextView and FastLayout built from layout attributes in the unlocker's activity. */
@RunWith(RobolectricTestRunner.class)
public class FastWidgetsTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own activity; setup runs
	 * create, start and resume so the dialog's views exist.
	 */
	final LauncherRedirectorActivity activity = Robolectric.buildActivity(LauncherRedirectorActivity.class).setup().get();

	/**
	 * Each call returns a new builder, so attributes added in one test never reach another.
	 */
	static AttributeSetBuilder attrs() {
		return Robolectric.buildAttributeSet();
	}

	/** A scaled appearance keeps the text size; no colour, nor one in the theme, means black; a disabled view keeps its alpha. */
	@Test
	public void textViewAttributes() {
		// A new, empty theme from the activity's resources replaces the activity's own, so any
		// text colour could only come from these attributes or the named appearance.
		final FastTextView view = new FastTextView(new ContextThemeWrapper(activity, activity.getResources().newTheme()),
				attrs().addAttribute(android.R.attr.textSize, "15px").addAttribute(R.attr.scaledTextAppearance, "@android:style/TextAppearance")
				.addAttribute(android.R.attr.enabled, "false").build());
		// The size is given in px, so the expected value is exactly 15 with no tolerance, and the
		// appearance named by scaledTextAppearance must not replace it.
		assertEquals(15f, view.textPaint.getTextSize(), 0f);
		assertEquals(0xff000000, view.textPaint.getColor());
		assertFalse(view.isEnabled());
		assertEquals(1f, view.getAlpha(), 0f);
	}

	/** A scene without a text colour, cancelled, leaves the text colour as it was. */
	@Test
	public void aCancelledSceneKeepsTheTextColour() {
		final FastTextView view = new FastTextView(activity, attrs().addAttribute(android.R.attr.textColor, "#ff0000ff").build());
		final SceneParams scene = new SceneParams(view);
		scene.textAttributes = new TextAttributes();
		// The scene's TextAttributes is empty, so applying and then restoring it must bring back
		// the opaque blue read from the attributes.
		view.applyStyle(scene, false);
		view.restoreStyle(scene, false);
		assertEquals(0xff0000ff, view.textPaint.getColor());
	}

	/** Each scene's new background fills the view, also when the size stays. */
	@Test
	public void aSecondSceneBackgroundFillsTheView() {
		final FastTextView view = new FastTextView(activity, attrs().addAttribute(android.R.attr.text, "Text").build());
		// Exact specs fix the size at 200 by 100, so the expected bounds are known in advance.
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
		// The same view runs through two scenes of the same size, so the second pass shows that
		// the bounds are set even when nothing about the size changed.
		for(final int colour : new int[] {0xffff0000, 0xff00ff00}) {
			final SceneParams scene = new SceneParams(view);
			scene.textAttributes = new TextAttributes();
			final ColorDrawable background = new ColorDrawable(colour);
			scene.textAttributes.background = background;
			view.applyStyle(scene, false);
			view.onDraw(new Canvas());
			view.restoreStyle(scene, true);
			// A new ColorDrawable starts with empty bounds, so a match with 0, 0, 200, 100 means
			// this pass of apply, draw and restore set them.
			assertEquals(new Rect(0, 0, 200, 100), background.getBounds());
		}
	}

	/** An overlay icon leaves the text where the padding puts it. */
	@Test
	public void overlayIconKeepsTheTextInThePadding() {
		final FastTextView view = new FastTextView(activity, attrs().addAttribute(android.R.attr.text, "Text")
				.addAttribute(android.R.attr.paddingTop, "30px").addAttribute(android.R.attr.drawable, "@drawable/dialog_button")
				.addAttribute(R.attr.iconMode, "overlay").build());
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
		// y[0] adds up vertical translations, and y[1] records the absolute baseline of the last
		// drawText call.
		final float[] y = new float[2];
		// The Canvas subclass only records translate and drawText with a char array; every other
		// call goes to the plain Canvas.
		view.onDraw(new Canvas() {
			@Override
			public void translate(final float dx, final float dy) {
				// Only dy is summed, because only the vertical position of the text is checked.
				y[0] += dy;
			}

			@Override
			public void drawText(final char[] text, final int index, final int count, final float x, final float baseline, final Paint paint) {
				y[1] = y[0] + baseline;
			}
		});
		// The expected baseline is textTop plus the first line's baseline, so an overlay icon must
		// not push the text below what the 30px top padding gives.
		assertEquals(view.textTop + view.textLines[0].baseline, y[1], 0f);
	}

	/**
	 * Every child is 10px by 10px, so the offsets in the layout tests come out as multiples of 10;
	 * generateLayoutParams reads the attach attributes from the same set.
	 */
	View child(final FastLayout layout, final AttributeSetBuilder attrs) {
		final View v = new View(activity);
		layout.addView(v, layout.generateLayoutParams(attrs.addAttribute(android.R.attr.layout_width, "10px")
				.addAttribute(android.R.attr.layout_height, "10px").build()));
		return v;
	}

	/** Unbounded, an edge attached to a missing sibling falls back to the frame and keeps the other edge. */
	@Test
	public void missingSiblingsUnbounded() {
		final FastLayout layout = new FastLayout(activity, null);
		final View a = child(layout, attrs());
		// No child of this layout ever has msg1 as its id, so this and the other msg1 attachments
		// point to a missing sibling.
		final View right = child(layout, attrs().addAttribute(R.attr.layout_attachRight, "@id/msg1"));
		final View leftAndRight = child(layout, attrs().addAttribute(R.attr.layout_attachLeft, "@id/title")
				.addAttribute(R.attr.layout_attachRight, "@id/msg1"));
		final View bottom = child(layout, attrs().addAttribute(R.attr.layout_attachBottom, "@id/msg1"));
		final View topAndBottom = child(layout, attrs().addAttribute(R.attr.layout_attachTop, "@id/title")
				.addAttribute(R.attr.layout_attachBottom, "@id/msg1"));
		// The id is set only after the params were parsed, so the asserts below depend on
		// attachments being looked up by id during measure or layout.
		a.setId(R.id.title);
		// UNSPECIFIED with size 0 leaves the layout free to size itself from its children.
		final int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		layout.measure(unbounded, unbounded);
		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
		// With nothing to attach to and no bound, the right-attached child falls back to the
		// frame's start, at left 0.
		assertEquals(0, right.getLeft());
		// The left edge follows a, which spans 0 to 10, so left is 10; the right edge's fallback
		// does not move it.
		assertEquals(10, leftAndRight.getLeft());
		assertEquals(0, bottom.getTop());
		assertEquals(10, topAndBottom.getTop());
	}

	/**
	 * A FrameLayout that always reports skipTraversal, added to the window to test scene handling
	 * around such a group.
	 */
	static final class NoTraverse extends FrameLayout implements NoTraverseGroup {
		NoTraverse(final LauncherRedirectorActivity activity) {
			super(activity);
		}

		@Override
		public boolean skipTraversal() {
			return true;
		}
	}

	/** A no-traverse group in the window leaves the dialog's scenes working: the back key closes it. */
	@Test
	public void aNoTraverseGroupInTheWindow() {
		final ViewGroup decor = (ViewGroup)activity.getWindow().getDecorView();
		// It is added straight to the decor, outside the dialog's content, so any walk over the
		// whole window meets it.
		decor.addView(new NoTraverse(activity));
		// Two seconds of main looper time let the in-animation finish before the key arrives.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// A full press is sent as a down and an up, since the activity's back handling acts on the
		// up after seeing the down.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling again lets the closing animation run to its end, so isFinishing can be true.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
	}
}
