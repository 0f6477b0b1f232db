package app.ui;

/**
 * Declares no members, so implementing it only tags a type: FastLayout, as an
 * OnInterceptTouchListenerSupport.
 */
public interface Marker2 extends OnInterceptTouchListenerSupport {
}
