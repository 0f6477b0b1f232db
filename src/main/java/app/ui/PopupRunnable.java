/*
 * Task posted for a ListPopup. An action of 1 marks the popup's list as needing layout and
 * requests a layout, and any other action may show the popup again.
 */
package app.ui;

import android.widget.PopupWindow;

public final class PopupRunnable implements Runnable {
    public final int action;
    public final ListPopup owner;

    public PopupRunnable(ListPopup owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.action == 1) {
            PopupListView listView = this.owner.listView;
            if (listView == null) {
                return;
            }
            listView.needsLayout = true;
            listView.requestLayout();
            return;
        }

        PopupListView list = this.owner.listView;
        if (list != null) {
            // Shows again only when the list is attached and holds more items than child views. A
            // null list does nothing.
            if (ListViewHelper.isAttached(list)) {
                if (this.owner.listView.getCount() > this.owner.listView.getChildCount()) {
                    // The popup is switched to INPUT_METHOD_NOT_NEEDED before show() reopens it.
                    this.owner.popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                    this.owner.show();
                    return;
                }
            }
        }
    }
}
