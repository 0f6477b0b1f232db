/*
 * Extends the platform font metrics with one extra flag, textAllCaps, which the string form prints
 * alongside the inherited ascent, descent, leading, top and bottom.
 */
package app.ui;

import android.graphics.Paint;

public final class AllCapsFontMetrics extends Paint.FontMetrics {
  public boolean textAllCaps;

  public AllCapsFontMetrics() {
  }

  @Override
  public final String toString() {
    return super.toString() + " [textAllCaps=" + this.textAllCaps + ", ascent=" + this.ascent + ", bottom=" + this.bottom + ", descent=" + this.descent + ", leading=" + this.leading + ", top=" + this.top + "]";
  }
}
