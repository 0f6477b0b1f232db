/*
 * Holds a single static flag computed from SDK_INT in the static initializer. The field is not
 * final, so code may overwrite it.
 */
package app.ui;

import android.os.Build;

/**
 * Facts about the platform, computed once when the class is initialized.
 */
public final class PlatformInfo {
	/** True on Android 5.0 (API 21, the app's minimum) and later. */
	public static boolean supported;

	static {
		// Evaluated once, when the class is initialized.
		supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	private PlatformInfo() {
	}
}
