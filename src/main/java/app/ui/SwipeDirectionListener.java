package app.ui;

/**
 * ScrollState hands this to startTransition when a drag settles. RootViewSceneHelper calls it when
 * a scene transition ends, with the scene current then and whether the transition ran reversed.
 */
public interface SwipeDirectionListener {

    void onDirectionChanged(int newDirection, boolean leftOfLayerB);
}
