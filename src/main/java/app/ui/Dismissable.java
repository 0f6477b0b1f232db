/*
 * The contract a drag controller drives. The drag range converts pixels to a ratio, the scene id
 * and canFinish decide whether a commit is allowed, and the start, finish and hide callbacks
 * bracket the gesture.
 */
package app.ui;

/**
 * What ScrollState and TouchController drive: a view that a drag moves between scenes and a tap
 * outside hides.
 */
public interface Dismissable {
	/** Pixels of drag for ratio 1. */
	int getDragRange();
	/** Scene a drag moves to; Integer.MIN_VALUE for none. */
	int getDefaultSceneId();
	/** May the drag commit. */
	boolean canFinish(boolean allowScrolling);
	void onDragStarted();
	/** @param transitionStarted true when the drag settles into a transition */
	void onDragFinished(boolean transitionStarted);
	void hideDialog(boolean atRealPosition);
}
