/*
 * A Window.Callback decorator built around the window's existing callback. Only two events are
 * changed. A back-key release becomes owner.dispatchBackPressed. A detach first drops the owner's
 * pending hide, then is forwarded. Every other method delegates unchanged, return values included,
 * so menus, action modes, focus, touch and accessibility behave as if the wrapper were absent.
 */
package app.ui;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanvobex.widget.base.DialogHelper;

import java.util.List;

/**
 * Wraps the window's callback: the back key goes to the dialog, which animates out, and a detach
 * drops its pending hide. Everything else goes to the wrapped callback.
 */
public final class DialogWindowCallback implements Window.Callback {
	/**
	 * The DialogHelper that receives back presses and owns the pending hide.
	 */
	public final DialogHelper owner;
	/**
	 * The original callback; every forwarded call dereferences it, so it must not be null.
	 */
	public final Window.Callback wrapped;

	/**
	 * Nothing is copied or checked. The instance works once it is installed in place of wrapped on
	 * the window.
	 */
	public DialogWindowCallback(DialogHelper owner, Window.Callback wrapped) {
		this.owner = owner;
		this.wrapped = wrapped;
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on release and always consumed, so the activity never sees that release.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
			owner.dispatchBackPressed();
			return true;
		}
		// Back ACTION_DOWN and repeats still reach the wrapped callback. Only the release is
		// taken, and every other key passes through unchanged.
		return wrapped.dispatchKeyEvent(event);
	}

	@Override
	public final void onDetachedFromWindow() {
		// Runs before the wrapped detach so that no hide queued by the owner fires once the window
		// is gone.
		owner.cancelPendingHide();
		wrapped.onDetachedFromWindow();
	}

	@Override
	public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return wrapped.dispatchKeyShortcutEvent(event);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		// Touches are not intercepted here. The dialog's touch handling happens in its views,
		// through the interceptor and listener.
		return wrapped.dispatchTouchEvent(event);
	}

	@Override
	public final boolean dispatchTrackballEvent(MotionEvent event) {
		return wrapped.dispatchTrackballEvent(event);
	}

	@Override
	public final boolean dispatchGenericMotionEvent(MotionEvent event) {
		return wrapped.dispatchGenericMotionEvent(event);
	}

	@Override
	public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return wrapped.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public final View onCreatePanelView(int featureId) {
		return wrapped.onCreatePanelView(featureId);
	}

	@Override
	public final boolean onCreatePanelMenu(int featureId, Menu menu) {
		return wrapped.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public final boolean onPreparePanel(int featureId, View view, Menu menu) {
		return wrapped.onPreparePanel(featureId, view, menu);
	}

	@Override
	public final boolean onMenuOpened(int featureId, Menu menu) {
		return wrapped.onMenuOpened(featureId, menu);
	}

	@Override
	public final boolean onMenuItemSelected(int featureId, MenuItem item) {
		return wrapped.onMenuItemSelected(featureId, item);
	}

	@Override
	public final void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		wrapped.onWindowAttributesChanged(attrs);
	}

	@Override
	public final void onContentChanged() {
		wrapped.onContentChanged();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		wrapped.onWindowFocusChanged(hasFocus);
	}

	@Override
	public final void onAttachedToWindow() {
		wrapped.onAttachedToWindow();
	}

	@Override
	public final void onPanelClosed(int featureId, Menu menu) {
		wrapped.onPanelClosed(featureId, menu);
	}

	@Override
	public final boolean onSearchRequested() {
		return wrapped.onSearchRequested();
	}

	@Override
	public final boolean onSearchRequested(SearchEvent searchEvent) {
		// The platform calls this overload only on API levels that define it. Forwarding keeps the
		// search-event variant working.
		return wrapped.onSearchRequested(searchEvent);
	}

	@Override
	public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return wrapped.onWindowStartingActionMode(callback);
	}

	@Override
	public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		// The typed overload is forwarded separately from the one-argument form, since the
		// platform may call either.
		return wrapped.onWindowStartingActionMode(callback, type);
	}

	@Override
	public final void onActionModeStarted(ActionMode mode) {
		wrapped.onActionModeStarted(mode);
	}

	@Override
	public final void onActionModeFinished(ActionMode mode) {
		wrapped.onActionModeFinished(mode);
	}

	@Override
	public final void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
		// Forwarded so that keyboard-shortcut help lists the wrapped activity's shortcuts.
		wrapped.onProvideKeyboardShortcuts(data, menu, deviceId);
	}

	@Override
	public final void onPointerCaptureChanged(boolean hasCapture) {
		// Forwarded so that pointer-capture changes reach the wrapped callback too.
		wrapped.onPointerCaptureChanged(hasCapture);
	}
}
