/*
 * Bridges the frame animator and the scene helper: each frame maps progress onto the ratio range
 * and passes it on with the overshoot settings, and the end hands control back to the helper.
 */
package app.ui;

/**
 * Drives RootViewSceneHelper.setRatio from fromRatio to toRatio over time, then ends the
 * transition and tells the listener.
 */
public final class TransitionAnimator extends FrameAnimator {
	public final RootViewSceneHelper helper;
	public SwipeDirectionListener listener;
	public int overshootFlags;
	public float overshoot;
	public float fromRatio;
	public float toRatio;
	public boolean forward;

	public TransitionAnimator(RootViewSceneHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void onUpdate(double progress) {
		// Linear mapping: going from 0.2 to 1, progress 0.5 gives 0.6; false is passed on every
		// frame.
		helper.setRatio(fromRatio + (toRatio - fromRatio) * (float)progress, false, overshootFlags, overshoot);
	}

	/**
	 * stop() clears running before this runs, so resetTransition stays silent and the listener is
	 * told here, with the scene that is current after the end (the previous one when reversed).
	 */
	@Override
	public final void onEnd() {
		final boolean reverse = !forward;
		final RootViewSceneHelper helper = this.helper;

		if(helper.endTransition(false, reverse) && listener != null) {
			listener.onDirectionChanged(helper.sceneId, reverse);
		}
	}
}
