package app.ui;

/**
 * A scene host: the object that switches and animates the scenes of a view tree. Users cast it to
 * RootViewSceneHelper; a View must not implement it.
 */
public interface Scene {
}
