package app.ui;

/**
 * A layout taking nested scrolls of its children, e.g. DialogOuterFastLayout. Its methods are the
 * ViewParent ones.
 */
public interface NestedScrollParent {
}
