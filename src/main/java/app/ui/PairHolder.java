/*
 * Plain holder pairing a SceneParams with a StateAnim; both fields start as null.
 */
package app.ui;

public final class PairHolder {

    public StateAnim secondary;

    public SceneParams primary;

}
