/*
 * A Runnable bound to one DialogHelper whose kind, fixed at construction, picks between restoring
 * the saved title and hiding the dialog without the real-position flag.
 */
package app.ui;

import com.lanvobex.widget.base.DialogHelper;

/**
 * kind 0 restores the title saved by DialogHelper.hideTitle; any other kind hides the dialog
 * (the auto-hide of the toast state).
 */
public final class DialogRunnable implements Runnable {
	public final DialogHelper owner;
	public final int kind;

	public DialogRunnable(DialogHelper owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final void run() {
		if( kind == 0 ) {
			final CharSequence title = owner.savedTitle;
			if( title != null ) {
				owner.activity.setTitle(title);
				// Clearing savedTitle makes a second run a no-op for kind 0.
				owner.savedTitle = null;
			}
		} else {
			owner.hideDialog(false);
		}
	}
}
