/*
 * Static helpers that place a TextView's first and last baselines a given pixel distance from its
 * top and bottom edges, or set its line height by adding the difference from the font's natural
 * spacing. Each helper first passes its argument to LayoutStyleables.requireNonNegative. A further
 * helper wraps action-mode callbacks on API 26 and 27 only.
 */
package app.ui;

import android.graphics.Paint;
import android.os.Build;
import android.view.ActionMode;
import android.widget.TextView;

public abstract class FontPaddingUtils {
  public static void setPaddingToFirstBaseline(TextView txt, int padTopPx) {
    LayoutStyleables.requireNonNegative(padTopPx);
    // From API 28 the platform sets this distance itself, so no padding is computed.
    if (Build.VERSION.SDK_INT >= 28) {
      txt.setFirstBaselineToTopHeight(padTopPx);
    } else {
      Paint.FontMetricsInt metrics = txt.getPaint().getFontMetricsInt();
      int origTop;
      // With font padding included, text begins at the font's top metric, otherwise at its ascent;
      // both are negative offsets above the baseline.
      if (txt.getIncludeFontPadding()) {
        origTop = metrics.top;
      } else {
        origTop = metrics.ascent;
      }

      // If the font already reaches the requested distance, padding stays as it is.
      if (padTopPx <= Math.abs(origTop)) {
        return;
      }

      // Adding the negative metric leaves only the missing part, e.g. top -20 with a request of 30
      // gives top padding 10.
      txt.setPadding(txt.getPaddingLeft(), padTopPx + origTop, txt.getPaddingRight(), txt.getPaddingBottom());
    }
  }

  public static void setPaddingToLastBaseline(TextView txt, int padBottomPx) {
    LayoutStyleables.requireNonNegative(padBottomPx);
    Paint.FontMetricsInt metrics = txt.getPaint().getFontMetricsInt();
    int origBottom;
    if (txt.getIncludeFontPadding()) {
      origBottom = metrics.bottom;
    } else {
      origBottom = metrics.descent;
    }

    if (padBottomPx <= Math.abs(origBottom)) {
      return;
    }

    // Descent and bottom lie below the baseline as positive values, e.g. bottom 8 with a request
    // of 20 gives bottom padding 12.
    txt.setPadding(txt.getPaddingLeft(), txt.getPaddingTop(), txt.getPaddingRight(), padBottomPx - origBottom);
  }

  public static void setLineHeightFromMetrics(TextView txt, int lineHeight) {
    LayoutStyleables.requireNonNegative(lineHeight);
    int origLineHeight = txt.getPaint().getFontMetricsInt(null);
    if (lineHeight != origLineHeight) {
      // Only the additive spacing changes, with multiplier 1.0, e.g. a natural spacing of 19 and a
      // request of 24 adds 5.
      txt.setLineSpacing(lineHeight - origLineHeight, 1.0F);
    }

  }

  public static ActionMode.Callback wrapActionModeCallback(TextView textView, ActionMode.Callback callback) {
    // An already wrapped callback comes back unchanged, so wrappers never nest.
    if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT > 27 || callback instanceof ActionModeCallbackWrapper) return callback;
    if (callback == null) return null;
    return new ActionModeCallbackWrapper(callback, textView);
  }
}
