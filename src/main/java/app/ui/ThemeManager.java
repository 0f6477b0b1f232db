/*
 * Answers theme questions for the whole app with fixed style ids, one for the application and one
 * for activities, and exposes the application as the skin context.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.lanvobex.audioplayer.unlock.R;

/**
 * The app-wide theme source, handed out by the application as the "__ThemeManager" service. The
 * application wears the skin theme; each activity's theme starts from the skin context's theme
 * and gets the skin styles applied (BaseSkinActivity.onApplyThemeResource).
 */
public final class ThemeManager {
	public final Application app;
	public final Context context;

	/** The application: its resources and theme are the skin's. */
	public final Context skinContext;

	/**
	 * Runs from the application's field initializers, before attachBaseContext, so it touches no
	 * resources.
	 */
	public ThemeManager(Application app, Context context) {
		this.app = app;
		this.context = context;
		this.skinContext = app;
	}

	/** The application's theme: the skin theme. */
	public int themeFor(Context context) {
		// The context argument is not consulted; every caller gets the same style.
		return R.style.AppTheme_Unlock;
	}

	/** The activity theme, never 0. */
	public int getThemeId(Activity activity) {
		// The result is a constant style id, which is what keeps it non-zero.
		return R.style.ActivityTheme_Unlock;
	}
}
