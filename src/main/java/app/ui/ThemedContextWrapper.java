/*
 * ensureThemed returns its argument unchanged, first calling getResources() on contexts that are
 * neither a ThemedContextWrapper nor backed by ThemedResources.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;

public abstract class ThemedContextWrapper extends ContextWrapper {

	public static Context ensureThemed(final Context c) {
		if (!(c instanceof ThemedContextWrapper) && !(c.getResources() instanceof ThemedResources)) {
			c.getResources();
		}
		return c;
	}

	public static final Object lock = new Object();

	protected ThemedContextWrapper() {
		super(null);
	}
}
