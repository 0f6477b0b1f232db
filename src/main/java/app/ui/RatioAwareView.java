package app.ui;

/**
 * Marks a FastTextView that crossfades its pending style with the transition ratio.
 */
public interface RatioAwareView {
}
