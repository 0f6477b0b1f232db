/*
 * Holds the single shared EmptyDrawable, so identity checks against it work.
 */
package app.ui;

/**
 * Shared drawable instances, compared by identity.
 */
public abstract class DrawableConstants {
	public static final EmptyDrawable emptyDrawable = new EmptyDrawable();
}
