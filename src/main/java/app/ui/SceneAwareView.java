package app.ui;

/**
 * Marks a FastTextView that is told when a scene is prepared and when it is applied.
 */
public interface SceneAwareView {
}
