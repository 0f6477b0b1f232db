/*
 * Reports whether an object currently accepts interaction and whether it can scroll.
 */
package app.ui;

public interface Enablable {
    boolean isInteractive();
    boolean canScroll();
}
