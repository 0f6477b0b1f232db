package app.ui;

/**
 * Marker interface of the behaviours that the inflater creates from "...Behavior" tags.
 */
public interface ViewBehavior {
}
