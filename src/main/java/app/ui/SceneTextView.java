package app.ui;

/**
 * Marks a FastTextView whose text style is applied around an immediate scene set.
 */
public interface SceneTextView {
}
