/*
 * A Runnable whose kind selects one of two actions, and whose target and payload are cast to types
 * matching that kind. Kind 0 expects a ViewHolderState target and a PopupWindowState payload; any
 * other kind expects a LayoutStyleables target and a Typeface payload. A mismatched type makes run
 * throw ClassCastException.
 */
package app.ui;

import android.graphics.Typeface;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public Object payload;

    @Override
    public final void run() {
        // kind 0 shows the pending popup once the view is attached; any other kind delivers a typeface
        switch (kind) {
            case 0: {
                MenuBuilder menuBuilder = ((ViewHolderState) target).menuBuilder;
                if (menuBuilder != null) {
                    MenuPresenter presenter = menuBuilder.presenter;
                    if (presenter != null) {
                        // The presenter's menu view is cast to ActionMenuView, and its callback
                        // refreshes the menu before the popup is considered.
                        MenuPresenter menuViewCallback = ((ActionMenuView) presenter.menuView).mMenuBuilderCallback;
                        if (menuViewCallback != null) menuViewCallback.updateMenu(menuBuilder);
                    }
                }
                // Whether or not the view is attached, pendingTask is cleared at the end, so the
                // holder stops referring to this task.
                View view = ((ViewHolderState) target).view;
                if (view != null && view.getWindowToken() != null) {
                    PopupDelegate popup = (PopupWindowState) payload;
                    boolean showed = popup.isShowing();
                    if (!showed) {
                        // A hidden popup is shown only when a show request is pending; one already
                        // showing counts as shown.
                        if (popup.pendingShow != null) {
                            popup.showPopup(0, 0, false, false);
                            showed = true;
                        }
                    }
                    // popupState records the popup only when it ended up showing.
                    if (showed) {
                        ((ViewHolderState) target).popupState = (PopupWindowState) payload;
                    }
                }
                ((ViewHolderState) target).pendingTask = null;
                return;
            }
            default:
                ((LayoutStyleables) target).applyTypeface((Typeface) payload);
                return;
        }
    }

    public DeferredTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
