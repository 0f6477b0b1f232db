package app.ui;

import java.lang.reflect.Field;

public final class PopupRunnable implements Runnable {
    public final int action;
    public final ListPopup owner;

    public PopupRunnable(ListPopup owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int action = this.action;
        // Action 1 forces a relayout of the list; any other value may show the popup again.
        if (action == 1) {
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
            Field field = ViewHelper.cachedField;
            // Shows again only when the list is attached and holds more items than child views. 2
            // is INPUT_METHOD_NOT_NEEDED. A null list does nothing.
            if (ListViewHelper.isAttached(list)) {
                if (this.owner.listView.getCount() > this.owner.listView.getChildCount()) {
                    int childCount = this.owner.listView.getChildCount();
                    if (childCount <= Integer.MAX_VALUE) {
                        this.owner.popup.setInputMethodMode(2);
                        this.owner.show();
                        return;
                    }
                }
            }
        }
    }
}
