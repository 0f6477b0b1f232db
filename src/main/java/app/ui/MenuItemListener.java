/*
 * Callback pair told of a menu item's expand and collapse.
 */
package app.ui;

import android.view.MenuItem;

public interface MenuItemListener {
    
    void onExpand(MenuBuilder menuBuilder, MenuItem menuItem);
    
    void onCollapse(MenuBuilder menuBuilder, MenuItem menuItem);
}
