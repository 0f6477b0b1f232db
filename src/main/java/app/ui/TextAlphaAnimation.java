/*
 * Frame animation that drives a FastTextView's enabledAlpha linearly as delta times position plus
 * baseValue, and restores startValue at the end. For example, base 0.2, delta 0.8 and position 0.5
 * give 0.6. setAlpha is then called with alphaValue.
 */
package app.ui;

import com.lanvobex.widget.base.FastTextView;

public final class TextAlphaAnimation extends FrameAnimator {
    public float startValue;
    public double delta;
    public double baseValue;
    public final FastTextView textView;

    public TextAlphaAnimation(FastTextView view) {
        this.textView = view;
    }

    @Override
    public final void onUpdate(double position) {
        FastTextView view = this.textView;
        view.enabledAlpha = (float) ((this.delta * position) + this.baseValue);
        view.setAlpha(view.alphaValue);
    }

    @Override
    public final void onEnd() {
        FastTextView view = this.textView;
        view.enabledAlpha = this.startValue;
        view.setAlpha(view.alphaValue);
    }
}
