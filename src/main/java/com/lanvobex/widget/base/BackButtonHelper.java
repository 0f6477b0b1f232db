package com.lanvobex.widget.base;

import app.ui.BackPressHandler;
import app.ui.BehaviorList;
import app.ui.ViewBehavior;

/** Intended to handle back button presses
 */
public class BackButtonHelper implements ViewBehavior {
	public BehaviorList backStack = new BehaviorList(2, BackPressHandler.class);


	/**
	 * @return true, if the back key has been 'processed' (consumed), false if should pass on to the system
	 */
	public boolean dispatchBackPressed() {
		boolean handled = false;
		// Walks from the last-added handler down. The first handler that returns true ends the
		// walk.
		for (int i = backStack.size-1; i >= 0; i--) {
			BackPressHandler handler = ((BackPressHandler[]) backStack.items)[i];
			if(handler != null && handler.onBackPressed()) {
				handled = true;
				break;
			}
		}
		// Null slots are skipped above. compact() runs after every dispatch, whether or not it was
		// handled.
		backStack.compact();
		return handled;
	}


}
