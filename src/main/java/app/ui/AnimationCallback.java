/*
 * A single callback with no arguments, so a lambda can implement it.
 */
package app.ui;

/**
 * Told when an OverScrollFlingController drops its running animation.
 */
public interface AnimationCallback {
	void onCancel();
}
