/*
 * Drives a dialog-style activity through an integer state (initial, dialog, progress, toast,
 * auto-hiding toast, finished) and maps each state to "in" and "out" scene ids that a
 * RootViewSceneHelper animates. The state can be set before the frame is laid out. onLayoutChange
 * then marks the layout ready, and applyState replays the current state as a scene animation. Back
 * presses and touch-downs without a touch controller call hideDialog, which animates to the
 * state's out scene. onDirectionChanged finishes the activity once an out scene is reached while
 * not scrolling toward the dialog. scheduleAutoHide creates a main-looper handler on first use and
 * posts the auto-hide task to it; it and cancelPendingHide clear everything queued there.
 */
package com.lanvobex.widget.base;

import app.ui.BackKeyListener;
import app.ui.BehaviorAttributes;
import app.ui.Dismissable;
import app.ui.DialogRunnable;
import app.ui.Enablable;
import app.ui.RootViewSceneHelper;
import app.ui.Scene;
import app.ui.ScrollState;
import app.ui.SwipeDirectionListener;
import app.ui.TouchController;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.unlock.R;

/** Helper handling a dialog state, back key and {@link RootViewSceneHelper scenes}.
 * <p/>
 * Also can optionally handle {@link TouchController}
 */
public class DialogHelper extends BackButtonHelper implements Enablable, Dismissable, SwipeDirectionListener,
BackKeyListener, View.OnLayoutChangeListener {
	
	/** The activity hosting a dialog */
	public final Activity activity;
	
	/** Root container scene */
	public Scene scene;
	
	/** Use the alternative out scene */
	public boolean useAltScene;
	
	/** Nested scrolling happening */
	public boolean nestedScrolling;
	public boolean scrollableChild;

	/** Forward flag of the last scene transition */
	public boolean transitionForward;

	public CharSequence savedTitle;

	/** Root frame configured with {@link Scene}. */
	public ViewGroup dialogFrame;
	
	/**
	 * Current state, one of the STATE_ constants. It picks the in and out scene ids and the path
	 * that hideDialog and applyState take.
	 */
	public int state;
	/**
	 * Set on the first layout pass that onLayoutChange sees. Until then, showToast only records
	 * the state and hideDialog finishes at once instead of animating.
	 */
	public boolean layoutReady;
	
	/**
	 * scheduleAutoHide posts autoHideTask. applyState removes dismissTask from the handler when
	 * the dialog scene is shown again.
	 */
	public DialogRunnable dismissTask = new DialogRunnable(this, 0);
	public DialogRunnable autoHideTask = new DialogRunnable(this, 1);
	/** Use {@link #scheduleAutoHide()} */
	public Handler handler;
	/**
	 * Delay in milliseconds before autoHideTask runs. Each scheduleAutoHide call restarts the full
	 * delay.
	 */
	public int hideDelayMs = 1000;

	/**
	 * When true, finish keeps the activity's default finish transition instead of disabling it.
	 */
	public boolean noFinishTransition;
	
	// States

	/** Dialog activity is finishing. */
	private static final int STATE_FINISHED = 5;

	/** Showing progress scene. */
	private static final int STATE_PROGRESS = 2;

	/** Shown toast scene with auto hide. */
	private static final int STATE_HANDLE_HIDE = 4;

	/** Shown toast scene. */
	private static final int STATE_TOAST = 3;

	/** Shown normal dialog scene. */
	private static final int STATE_DIALOG = 1;

	/** Initial state, dialog not yet shown. */
	public static final int STATE_INITIAL = 0;

	/**
	 * Supplies the show and exit animation times and the drag direction read by getDragRange.
	 */
	public BehaviorAttributes animationConfig;
	/**
	 * When set, handleTouch forwards every event to it, and dismiss checks its drag direction
	 * before hiding.
	 */
	public TouchController touchController;
	public ScrollState scrollState;
	public PointF touchPoint;
	public long downTime;

	public DialogHelper(Activity activity, BehaviorAttributes conf) {
		this.activity = activity;
		animationConfig = conf;
	}

	@Override
	public final boolean canScroll() {
		// False only in the initial and finished states.
		return state == STATE_DIALOG || state == STATE_PROGRESS || state == STATE_TOAST || state == STATE_HANDLE_HIDE;
	}

	@Override
	public final boolean isInteractive() {
			return true;
	}
	@Override
	public final void onDragStarted() {
	}

	@Override
	public final void onDragFinished(boolean transitionForward) {
		this.transitionForward = transitionForward;
	}

	@Override
	public final int getDefaultSceneId() {
		// Uses the alt variant, so with useAltScene set the default is scene_dialog_out_alt.
		// Otherwise it is the state's plain out scene, which is 0 for the initial and dialog
		// states.
		return getOutSceneId(true);
	}

	@Override
	public final boolean dispatchBackPressed() {
		// The base helper gets the back key first. If it doesn't consume it, the dialog starts
		// hiding, and the key is reported handled either way.
		final boolean res = super.dispatchBackPressed();
		if( res ) {
			return true;
		}
		hideDialog(false);
		return true;
	}

	@Override
	public final boolean canFinish(boolean allowScrolling) {
		switch( state ) {
			case STATE_INITIAL:
				return false;
			case STATE_DIALOG:
			case STATE_TOAST:
			case STATE_HANDLE_HIDE:
			case STATE_PROGRESS:
				// hideDialog passes its atRealPosition here. Touch-driven hides, which pass true,
				// are therefore refused while progress shows, while a back press (false) still
				// hides.
				if( allowScrolling && state == STATE_PROGRESS ) {
					return false;
				}
				Scene thisScene = scene;
				if( thisScene != null ) {
					RootViewSceneHelper dialogScene = (RootViewSceneHelper)thisScene;
					final int sceneId = dialogScene.sceneId;
					// While the scene rests on an out scene, finishing waits for that scene's
					// lastFadeFlag.
					if( isOutSceneId(sceneId) ) {
						if( !dialogScene.lastFadeFlag ) {
							return false;
						}
					}
				}
				return true;
			case STATE_FINISHED:
				return false;
		}
		// Any state value outside the listed constants allows finishing.
		return true;
	}
	
	@Override
	public final void onDirectionChanged(int changeToSceneId, boolean scrollToDialog) {
		if( scene == null ) {
			throw new RuntimeException("no scene for dialogFrame=" + dialogFrame);
		}
		final boolean outScene = isOutSceneId(changeToSceneId);
		// Three cases. Moving away from the dialog onto an out scene ends the activity. A move
		// that doesn't settle on an in scene while heading toward the dialog restarts the
		// auto-hide timer in the handle-hide state. Reaching an in scene while scrolling toward
		// the dialog re-shows the toast, with a timer only for the handle-hide state.
		if( !scrollToDialog && outScene ) {
			// reached an out scene: finish the dialog activity
			finish();
		} else if( (!scrollToDialog && !outScene) || (scrollToDialog && outScene) ) {
			if( state == STATE_HANDLE_HIDE ) {
				scheduleAutoHide();
			}
		} else if( scrollToDialog ) {
			switch( state ) {
				case STATE_TOAST:
					showToast(true, false);
					break;
				case STATE_HANDLE_HIDE:
					showToast(true, true);
					break;
			}
		}
	}

	/** Animate a scene with the configured time.
	 */
	public final boolean animateToScene(Scene scene, int sceneId, boolean forward, boolean exitTime) {
		transitionForward = forward;
		float time;
		// Hides pass exitTime and use animExitTimeS; shows use animTimeS. The result is whatever
		// changeScene returns, with this helper as its last argument.
		if( exitTime ) {
			time = animationConfig.animExitTimeS;
		} else {
			time = animationConfig.animTimeS;
		}
		final RootViewSceneHelper dialogScene = (RootViewSceneHelper)scene;
		return dialogScene.changeScene(sceneId, time, false, this);
	}

	public final boolean isOutSceneId(int sceneId) {
		// Id 0 counts as out, matching the 0 that getOutSceneId returns for the initial and dialog
		// states.
		if( sceneId != 0 ) {
			return sceneId == R.id._tag_scene_zero || sceneId == R.id.scene_dialog_out_alt || sceneId == R.id.scene_dialog_out_progress || sceneId == R.id.scene_dialog_out_toast;
		}
		return true;
	}
	
	public final void cancelPendingHide() {
		if( handler != null ) {
			// Clears every callback and message on the handler, not only the auto-hide task.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	public final void finish() {
		// The state is set first, so later hideDialog, canFinish and canScroll calls treat the
		// dialog as gone.
		state = STATE_FINISHED;

		activity.finish();
		if( !noFinishTransition ) {
			activity.overridePendingTransition(0, 0); // disable the default activity transition
		}
	}
	
	@Override
	public final int getDragRange() {
		// dragDirection 1 measures the frame's height and 2 its bottom edge in parent coordinates.
		// Any other direction, or no frame, gives 0.
		if( dialogFrame != null && animationConfig.dragDirection == 1 ) {
			return dialogFrame.getHeight();
		}
		if( dialogFrame != null && animationConfig.dragDirection == 2 ) {
			return dialogFrame.getBottom();
		}
		return 0; 
	}

	@Override
	public final void hideDialog(boolean atRealPosition) {
		switch( state ) {
			case STATE_FINISHED: return;
			// Nothing was shown yet, so there is no out animation to run.
			case STATE_INITIAL: finish(); return;
			case STATE_PROGRESS:
			case STATE_DIALOG:
			case STATE_TOAST:
			case STATE_HANDLE_HIDE:
				break;
			default:
				return;
		}
		if( !canFinish(atRealPosition) ) {
			return;
		}
		
		final Scene thisScene = scene;
		// With no scene or no finished layout there is nothing to animate, so the activity ends at
		// once.
		if( thisScene == null || !layoutReady ) {
			finish();
			return;
		}

		final int hideSceneId = getOutSceneId(false);
		
		RootViewSceneHelper dialogScene = (RootViewSceneHelper)thisScene;
		// Already on the target out scene, so a repeated hide request does nothing.
		if( hideSceneId == dialogScene.sceneId ) {
			return;
		}
		// Integer.MIN_VALUE marks a state without an out scene, which finishes directly. Otherwise
		// the out animation runs with the exit time, using atRealPosition as its forward flag.
		if( hideSceneId != Integer.MIN_VALUE ) {
			animateToScene(thisScene, hideSceneId, atRealPosition, true);
		} else {
			finish();
		}
	}

	@Override
	public final boolean handleTouch(MotionEvent ev) {
		TouchController ctrl = touchController;
		if( ctrl != null ) {
			// With a controller, every event goes to it and is consumed.
			ctrl.handleTouchEvent(ev);
			return true;
		} else {
			// dismiss if outside the view area
			final int action = ev.getActionMasked();
			if( action == MotionEvent.ACTION_DOWN ) {
				hideDialog(true);
				return true;
			}
		}
		return false;
}

	@Override
	public final boolean dismiss() {
	TouchController ctrl = touchController;
	if( ctrl != null ) {
		// Hides only when the controller's scroll state reports drag direction 0. During a drag it
		// returns false, so the tap is not counted as a dismiss.
		if( ((ScrollState)ctrl.controller).dragDirection == 0 ) {
			((Dismissable)ctrl.touchState).hideDialog(true);
		} else {
			// prevent drag-scroll+tap
			return false;
		}
	} else {
		hideDialog(true);
	}
	return true;
	}

	/**
	 * Finished and unknown states give 0. The initial state shares the dialog's in scene because
	 * applyState turns it into the dialog state.
	 */
	public final int getInSceneId() {
		// "in" animation
		switch( state ) {
			case STATE_DIALOG:
			case STATE_INITIAL:
				return R.id.scene_dialog_in;
			case STATE_PROGRESS:
				return R.id.scene_dialog_in_progress;
			case STATE_TOAST:
			case STATE_HANDLE_HIDE:
				return R.id.scene_dialog_in_toast;
			default:
		}
		return 0;
	}
	/** Out sceneIds for {@link #state states} */
	public final int getOutSceneId(boolean alt) {
		// The alt scene is used only when both useAltScene and alt are set. The initial and dialog
		// states return 0, which isOutSceneId treats as out; Integer.MIN_VALUE marks states
		// without an out scene.
		switch( state ) {
			case STATE_DIALOG:
			case STATE_INITIAL:
				if( useAltScene && alt ) {
					return R.id.scene_dialog_out_alt;
				}
				return 0;
			case STATE_PROGRESS:
				if( useAltScene && alt ) {
					return R.id.scene_dialog_out_alt;
				}
				return R.id.scene_dialog_out_progress;
			case STATE_TOAST:
			case STATE_HANDLE_HIDE:
				if( useAltScene && alt ) {
					return R.id.scene_dialog_out_alt;
				}
				return R.id.scene_dialog_out_toast;
			default:
		}
		return Integer.MIN_VALUE;
	}

	public final void hideTitle() {
		// Saves the visible title only in the initial and dialog states; in other states
		// savedTitle keeps its old value. The title is cleared on every call.
		if( state == STATE_INITIAL || state == STATE_DIALOG ) {
			savedTitle = activity.getTitle();
		}
		activity.setTitle(null);
	}

	public final void scheduleAutoHide() {
		if( handler == null ) {
			// Bound to the main looper, so the posted task runs on the main thread whichever
			// thread schedules it.
			handler = new Handler(Looper.getMainLooper());
		}
		// Removing everything first means repeated calls restart the delay instead of stacking
		// runs. A pending dismissTask is dropped too.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(autoHideTask, hideDelayMs);
	}
	public final void showProgress(boolean forceFrom) {
		final Scene thisScene = scene;
		if( thisScene != null ) {
			// forceFrom restarts from the current state's non-alt out scene. The state itself is
			// not changed here.
			if( forceFrom ) {
				RootViewSceneHelper dialogScene = (RootViewSceneHelper)thisScene;
				final int hideId = getOutSceneId(false);
					dialogScene.reenterScene(hideId);
			}
			
			animateToScene(thisScene, R.id.scene_dialog_in_progress, false /*forward anim*/, false);
		}
	}

	public final void showToast(boolean scheduleAutoHide, boolean skipProgress) {
		// The state is stored before the layout check, so applyState can replay the toast on the
		// first layout.
		state = skipProgress ? STATE_HANDLE_HIDE : STATE_TOAST;
		if( !layoutReady ) {
			return;
		}
		// The toast scene animates in; the handle-hide state also starts its auto-hide timer.
		if( scheduleAutoHide && state == STATE_HANDLE_HIDE ) {
			scheduleAutoHide();
		}
		final Scene thisScene = scene;
		if( thisScene != null ) {
			animateToScene(thisScene, R.id.scene_dialog_in_toast, false /*forward anim*/, false);
		}
	}
	
	@Override
	public final void onLayoutChange(View view, final int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Removes itself, so only the first layout sets readiness and applies the state.
		view.removeOnLayoutChangeListener(this);
		layoutReady = true;
		applyState();
	}

	/** Applies transition to the scene on dialogFrame's onLayout
	 */
	public final void applyState() {
		final Scene thisScene = scene;
		switch( state ) {
			case STATE_INITIAL:
				// fall through
			case STATE_DIALOG:
				if( handler != null ) {
					handler.removeCallbacks(dismissTask);
				}
				final int currentState = state;
				if( currentState == STATE_PROGRESS ) {
					CharSequence title = savedTitle;
					if( title != null ) {
						activity.setTitle(title);
						savedTitle = null;
					}
				} else if( currentState == STATE_HANDLE_HIDE || currentState == STATE_TOAST ) {
					if( currentState == STATE_HANDLE_HIDE ) {
						cancelPendingHide();
					}
					
					CharSequence title = savedTitle;
					if( title != null ) {
						activity.setTitle(title);
						savedTitle = null;
					}
				} else if( currentState != STATE_INITIAL && currentState != STATE_DIALOG ) {
					return;
				}
				// The initial and dialog states both settle on the dialog state and, once laid
				// out, animate into scene_dialog_in.
				state = STATE_DIALOG;
				if( scene != null && layoutReady ) {
					animateToScene(scene, getInSceneId(), false /*forward anim*/, false);
				}
				break;
			case STATE_PROGRESS:
				showProgress(true);
				break;
			case STATE_HANDLE_HIDE:
			case STATE_TOAST:
				// Passing the handle-hide flag as skipProgress keeps that state. With
				// scheduleAutoHide false, replaying it starts no timer.
				final boolean schedulePending = state == STATE_HANDLE_HIDE;
				if( thisScene != null ) {
					final int hideId = getOutSceneId(false);
					RootViewSceneHelper dialogScene = (RootViewSceneHelper)thisScene;
					dialogScene.reenterScene(hideId);
				}
				showToast(false, schedulePending);
				break;
			case STATE_FINISHED:
				// Calls finish again, which re-invokes activity.finish.
				finish();
				break;
		}
	}
}
