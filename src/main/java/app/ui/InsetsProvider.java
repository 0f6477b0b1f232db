package app.ui;

import android.view.WindowInsets;

/**
 * Supplies the window insets that FastLayout children attach to.
 */
public interface InsetsProvider {
	/**
	 * @return the insets handed down to this layout, or null
	 */
	WindowInsets getWindowInsets();
}
