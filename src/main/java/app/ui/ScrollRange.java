/*
 * Holds a min/max pair and applies a requested target to it, where Integer.MIN_VALUE leaves that
 * bound unchanged. With inverted set, the requested min becomes maxValue and the requested max
 * becomes minValue; the raw request is kept in targetMin and targetMax.
 */
package app.ui;

public final class ScrollRange {
  public int minValue = 0;
  public int maxValue = 0;
  public int targetMin = Integer.MIN_VALUE;
  public int targetMax = Integer.MIN_VALUE;
  public int startMin = 0;
  public int startMax = 0;
  public boolean inverted = false;
  public boolean hasTarget = false;

  public final void setTarget(int min, int max) {
    this.targetMin = min;
    this.targetMax = max;
    this.hasTarget = true;
    if (this.inverted) {
      if (max != Integer.MIN_VALUE) {
        this.minValue = max;
      }

      if (min != Integer.MIN_VALUE) {
        this.maxValue = min;
      }
    } else {
      if (min != Integer.MIN_VALUE) {
        this.minValue = min;
      }

      if (max != Integer.MIN_VALUE) {
        this.maxValue = max;
      }
    }

  }
}
