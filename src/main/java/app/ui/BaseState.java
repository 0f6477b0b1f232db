/*
 * Abstract AnimatorBase subclass that adds no members of its own.
 */
package app.ui;

public abstract class BaseState extends AnimatorBase {
}
