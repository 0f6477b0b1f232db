/*
 * A static forwarder that calls view.onFinishInflate directly, so a null view throws
 * NullPointerException.
 */
package android.view;

/**
 * Lives in android.view, so the app's inflater can reach View's protected onFinishInflate.
 */
public final class ViewWrapper {
	public static void callOnFinishInflate(View view) {
		view.onFinishInflate();
	}
}
