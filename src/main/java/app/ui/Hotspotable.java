package app.ui;

/**
 * Marker interface of views that move their drawables' hotspot themselves.
 */
public interface Hotspotable {
}
