/*
 * Forwards a PopupWindow dismissal to its owner's onDismissed.
 */
package app.ui;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
  public final PopupDelegate owner;

  public PopupDismissListener(PopupDelegate owner) {
    this.owner = owner;
  }

  @Override
  public final void onDismiss() {
    owner.onDismissed();
  }
}
