package app.ui;

/**
 * Marker interface of text views whose emptyText tells FastLayout that they show nothing.
 */
public interface Skinnable {
}
