/*
 * Wraps another KeyListener so that delete and forward delete first try
 * NestedScrollHelper.deleteSpanOnKey. If that succeeds, meta key state is adjusted and the key is
 * consumed. Otherwise the event goes to the delegate, as do all other callbacks.
 */
package app.ui;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener wrapper which handles the delete and forward delete keys before delegating.
 */
public final class DeleteKeyListener implements KeyListener {
	public final KeyListener delegate;

	public DeleteKeyListener(final KeyListener delegate) {
		this.delegate = delegate;
	}

	@Override public int getInputType() {
		return delegate.getInputType();
	}
	@Override public boolean onKeyDown(final View view, final Editable text, final int keyCode, final KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_DEL: {
				// The boolean flag is false here and true for forward delete, so it selects the
				// deletion direction.
				if (NestedScrollHelper.deleteSpanOnKey(text, event, false)) {
					// Resets one-shot meta key state the way a handled key press would.
					MetaKeyKeyListener.adjustMetaAfterKeypress(text);
					handled = true;
				}
				break;
			}
			case KeyEvent.KEYCODE_FORWARD_DEL: {
				if (NestedScrollHelper.deleteSpanOnKey(text, event, true)) {
					MetaKeyKeyListener.adjustMetaAfterKeypress(text);
					handled = true;
				}
				break;
			}
		}

		// Short-circuit: the delegate sees the key only when no span was deleted.
		return handled || delegate.onKeyDown(view, text, keyCode, event);
	}

	@Override public void clearMetaKeyState(final View view, final Editable text, final int states) {
		delegate.clearMetaKeyState(view, text, states);
	}
	@Override public boolean onKeyOther(final View view, final Editable text, final KeyEvent event) {
		return delegate.onKeyOther(view, text, event);
	}
	@Override public boolean onKeyUp(final View view, final Editable text, final int keyCode, final KeyEvent event) {
		return delegate.onKeyUp(view, text, keyCode, event);
	}
}
