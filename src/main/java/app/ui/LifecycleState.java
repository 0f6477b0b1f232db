/*
 * Five lifecycle stages, declared in order from DESTROYED to RESUMED.
 */
package app.ui;

public enum LifecycleState {
    DESTROYED,

    INITIALIZED,

    CREATED,

    STARTED,

    RESUMED;

}
