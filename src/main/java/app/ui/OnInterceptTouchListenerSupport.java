package app.ui;

/**
 * Declares no members, so implementing it only tags a type: a layout that routes
 * onInterceptTouchEvent to its TouchInterceptor. DialogBehavior requires it on dialog_frame.
 */
public interface OnInterceptTouchListenerSupport {
}
