/*
 * Callback that receives a loaded LayoutStyleables result.
 */
package app.ui;

public interface OnResultListener {
  void onLoaded(LayoutStyleables result);
}
