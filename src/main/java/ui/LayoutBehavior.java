package ui;

import app.ui.ViewBehavior;

/**
 * Marker interface of the behaviours that change the layout of the view they are nested in.
 */
public interface LayoutBehavior extends ViewBehavior {
}
