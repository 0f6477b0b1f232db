/*
 * Presents a MenuBuilder as a clickable popup list; subclasses set the anchor, offsets, gravity,
 * icons and dismiss listener through the abstract setters. The two static helpers let a subclass
 * decide whether to show icons and how wide to make the list. onItemClick unwraps the list's
 * adapter to reach the menu and has the menu perform the clicked item's action. The item
 * action-view hooks do nothing.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

public abstract class MenuPopupBase implements ShowableMenu, PopupPresenter, AdapterView.OnItemClickListener {
    public Rect anchorBounds;

    public abstract void addMenu(MenuBuilder menu);

    public abstract void setAnchorView(View anchorView);

    public abstract void setIconsVisible(boolean visible);

    public abstract void setVerticalOffset(int offset);

    public abstract void setHorizontalOffset(int offset);

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener);

    public abstract void setOverlapAnchor(boolean overlapAnchor);

    public abstract void setGravity(int gravity);

    /**
     * Returns true at the first item that is both visible and has an icon; an empty menu, or one
     * whose icons sit only on hidden items, gives false.
     */
    public static boolean hasVisibleIcons(MenuBuilder menuBuilder) {
        int count = menuBuilder.size();
        for (int i = 0; i < count; ++i) {
            MenuItem item = menuBuilder.getItem(i);
            if (item.isVisible() && item.getIcon() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the widest measured item, capped at maxWidth, and stops at the first item that
     * reaches the cap. With widths 120, 300 and 180 and maxWidth 250 it returns 250 on the second
     * item; with maxWidth 400 it returns 300. An empty adapter returns 0.
     */
    public static int measureContentWidth(ListAdapter adapter, Context context, int maxWidth) {
        // Both specs are UNSPECIFIED, so each item reports its natural width.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        FrameLayout container = null;
        View itemView = null;
        int maxItemWidth = 0;
        int currentItemType = 0;

        for (int i = 0; i < count; i++) {
            int itemType = adapter.getItemViewType(i);
            // A view is reused only between items of the same view type, because getView may not
            // be able to rebind a view built for another type.
            if (itemType != currentItemType) {
                currentItemType = itemType;
                itemView = null; // Reset the item view if the type changes.
            }
            // One parent is created on first use and shared by every getView call; with no items,
            // none is created.
            if (container == null) {
                container = new FrameLayout(context);
            }
            itemView = adapter.getView(i, itemView, container);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            int currentItemWidth = itemView.getMeasuredWidth();
            if (currentItemWidth >= maxWidth) {
                return maxWidth;
            }
            if (currentItemWidth > maxItemWidth) {
                maxItemWidth = currentItemWidth;
            }
        }
        return maxItemWidth;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int childIndex, long id) {
        // A list with headers or footers wraps its adapter in a HeaderViewListAdapter, so the menu
        // adapter must be unwrapped; any other adapter type makes the cast throw.
        ListAdapter rootListAdapter = (ListAdapter) adapterView.getAdapter();
        MenuAdapterWrapper menuItemAdapter;

        if (rootListAdapter instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) rootListAdapter;
            menuItemAdapter = (MenuAdapterWrapper) headerViewListAdapter.getWrappedAdapter();
        } else {
            menuItemAdapter = (MenuAdapterWrapper) rootListAdapter;
        }

        MenuBuilder menuBuilder = menuItemAdapter.menu;
        // The item comes from the root adapter, so childIndex is read in the list's own positions,
        // header rows included.
        MenuItem menuItem = (MenuItem) rootListAdapter.getItem(childIndex);

        boolean closeMenu = this instanceof PopupMenuMarker;
        // The flag value 4 is passed only when this popup is a PopupMenuMarker.
        int flags = closeMenu ? 4 : 0;

        menuBuilder.performItemAction(menuItem, this, flags);
    }

    @Override
    public final void initForMenu(Context context, MenuBuilder menuBuilder) {
    }

    @Override
    public final boolean collapseItemActionView(MenuItemImpl menuItem) {
        return false;
    }

    @Override
    public final boolean expandItemActionView(MenuItemImpl menuItem) {
        return false;
    }
}
