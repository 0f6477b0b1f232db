/*
 * Window insets listener that converts incoming insets to a LayoutSpec, remembers the last one,
 * and always returns insets taken from the callback rather than the incoming ones.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsApplier implements View.OnApplyWindowInsetsListener {
  public final View view;
  public final InsetsCallback callback;
  public LayoutSpec lastInsets;

  public WindowInsetsApplier(View view, InsetsCallback callback) {
    this.view = view;
    this.callback = callback;
    this.lastInsets = null;
  }

  @Override
  public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    LayoutSpec newInsets = LayoutSpec.from(insets, v);
    int sdkInt = Build.VERSION.SDK_INT;
    // Below API 30 the insets are also dispatched through InsetsCompat. An unchanged value returns
    // early, without updating lastInsets or requesting another pass.
    if (sdkInt < Build.VERSION_CODES.R) {
      InsetsCompat.dispatch(insets, this.view);
      if (newInsets.equals(this.lastInsets)) {
        return this.callback.getInsets().toWindowInsets();
      }
    }

    this.lastInsets = newInsets;
    newInsets = this.callback.getInsets();
    if (sdkInt >= Build.VERSION_CODES.R) {
      return newInsets.toWindowInsets();
    } else {
      // Below API 30 a changed value also requests a new insets pass on the view.
      ViewUtils.requestApplyInsets(v);
      return newInsets.toWindowInsets();
    }
  }
}
