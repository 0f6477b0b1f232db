package app.ui;

/**
 * Marker interface of the layouts that place children by ConstraintLayoutParams.
 */
public interface LayoutHost {
}
