/*
 * Declares a single boolean query, isSwipeable, for implementers to answer.
 */
package app.ui;

public interface Dismissible {
    boolean isSwipeable();
}
