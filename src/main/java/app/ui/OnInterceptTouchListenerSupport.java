package app.ui;

/**
 * A layout that routes onInterceptTouchEvent to its TouchInterceptor; DialogBehavior requires it
 * on dialog_frame.
 */
public interface OnInterceptTouchListenerSupport {
}
