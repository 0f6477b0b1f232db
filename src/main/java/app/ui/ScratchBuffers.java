/*
 * Static scratch objects shared by all callers; each use overwrites them, so values must be read
 * before the next use and never held across threads.
 */
package app.ui;

import android.graphics.Rect;
import android.util.TypedValue;

public abstract class ScratchBuffers {
  public static final Rect tempRect = new Rect();
  public static final Rect tempRectAlt = new Rect();
  public static final TypedValue tempTypedValue = new TypedValue();
  public static final int[] tempLocation = new int[2];
}
