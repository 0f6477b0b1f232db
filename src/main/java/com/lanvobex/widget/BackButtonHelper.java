package com.lanvobex.widget;

import android.app.Activity;
import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ContextHelper;
import unnamed.ListenerArray;
import unnamed.ListenerStore;

public class BackButtonHelper implements Behavior {
	public interface BackButtonOwner {
		@NonNull BackButtonHelper getBackButtonHelper();
	}

	/**
	 * Null unless the context's activity implements BackButtonOwner.
	 */
	@Nullable 
	public static BackButtonHelper findFromContext(Context context) {
		Activity activity = ContextHelper.getActivity(context);
		if (activity instanceof BackButtonOwner) {
			return ((BackButtonOwner)activity).getBackButtonHelper();
		}
		return null;
	}

	public interface BackButtonListener {
		/** @return true if back press event was handled, false otherwise */
		boolean handleBack();
	}

	protected ListenerArray listeners = new ListenerArray(2, BackButtonListener.class);

	/**
	 * @return true to indicate that the key event has been handled and no further action should be taken.
	 *         False otherwise.
	 */
	public boolean dispatchBackPressed() {
		boolean handled = false;
		ListenerStore store = listeners;
		// Goes from the newest listener to the oldest. The first one that returns true stops
		// dispatch, so later-added listeners take precedence.
		for (int i = store.size - 1; i >= 0; i--) {
			BackButtonListener listener = ((BackButtonListener[])store.array)[i];
			// Null slots are skipped.
			if (listener != null) {
				handled = listener.handleBack();
				if (handled) {
					break;
				}
			}
		}

		listeners.cleanup();
		return handled;
	}

	public final void addListener(@NonNull BackButtonListener listener) {
		listeners.add(listener);
	}

	public final void removeListener(@NonNull BackButtonListener listener) {
		listeners.remove(listener);
	}
}
