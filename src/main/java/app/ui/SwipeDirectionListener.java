package app.ui;

/**
 * ScrollState hands this to startTransition when a drag settles.
 */
public interface SwipeDirectionListener {

    void onDirectionChanged(int newDirection, boolean leftOfLayerB);
}
