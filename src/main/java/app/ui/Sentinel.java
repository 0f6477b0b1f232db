/*
 * Abstract holder for a single shared static object used as a lock.
 */
package app.ui;

public abstract class Sentinel {
    public static final Object lock = new Object();
}
