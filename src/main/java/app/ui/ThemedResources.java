/*
 * Abstract subclass of ResourceBase that adds no members of its own.
 */
package app.ui;

public abstract class ThemedResources extends ResourceBase {
}
