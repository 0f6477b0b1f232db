package app.ui;

/**
 * Marks a view group whose subtree the scene and state-anim collectors may skip.
 */
public interface NoTraverseGroup {
    /** true - the collectors skip this group's subtree */
    boolean skipTraversal();
}
