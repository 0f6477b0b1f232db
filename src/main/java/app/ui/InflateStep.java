/*
 * Unit of work that subclasses carry out through execute.
 */
package app.ui;

public abstract class InflateStep {
	public abstract void execute();
}
