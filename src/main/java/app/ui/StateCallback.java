/*
 * Contract for querying and driving an element's visibility, enabled, active and canceled state,
 * offset and direction.
 */
package app.ui;

public interface StateCallback {
	public boolean isVisible();
	public boolean isEnabled();
	public boolean isActive();
	public boolean isCanceled();

	public void show();
	public void hide();

	public void update();

	public void clear();

	public int getOffset();
	public int getDirection();
}
