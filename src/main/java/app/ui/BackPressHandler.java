package app.ui;

/**
 * An entry of BackButtonHelper.backStack.
 */
public interface BackPressHandler {
	/** @return true when the press is consumed */
	boolean onBackPressed();
}
