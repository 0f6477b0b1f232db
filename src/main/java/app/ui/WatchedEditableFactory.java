/*
 * Editable factory that creates WatchedEditable instances, given the platform's
 * DynamicLayout$ChangeWatcher class, when that class can be loaded, and otherwise falls back to
 * the default editable.
 */
package app.ui;

import android.text.Editable;

final public class WatchedEditableFactory extends Editable.Factory {
  public static volatile WatchedEditableFactory instance = null;
  public static final Object lock = new Object();
  public static Class changeWatcherClass;

  public WatchedEditableFactory() {
    super();
    try {
      // Loading with initialize false runs no static initializer; the static field is assigned
      // again by each new instance.
      changeWatcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, WatchedEditableFactory.class.getClassLoader());
    } catch (Throwable ignored) {
      // without the platform watcher class plain editables are created
    }
  }

  @Override
  public final Editable newEditable(CharSequence source) {
    return changeWatcherClass != null ? new WatchedEditable(changeWatcherClass, source) : super.newEditable(source);
  }
}
