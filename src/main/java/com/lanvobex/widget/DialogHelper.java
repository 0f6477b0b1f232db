/*
 * Drives a dialog-style activity through an integer state (0 initial, 1 hidden, 2 title shown, 3/4
 * shown, 5 finished) and maps each state to a scene id on a Scene found from the dialog frame.
 * attachToWindow must run first. It locks the orientation, wraps the window callback so back
 * key-ups and detach reach this helper, and hooks up the drag shim. When config.edge is nonzero it
 * also creates the gesture and fling controllers and the frame touch listeners. No scene is shown
 * until the frame is laid out; applyState then syncs the scene with the current state. Back
 * presses, scene callbacks and the hide timer move the state on and can finish the activity, while
 * nested-scroll callbacks are turned into synthetic touch events for the gesture handler.
 */
package com.lanvobex.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AnimationHost;
import unnamed.CallbackWrapper;
import unnamed.DialogGestures;
import unnamed.InterceptTouch;
import unnamed.OrientationLock;
import unnamed.Scene;
import unnamed.TouchInterceptor;
import unnamed.TouchSink;

public class DialogHelper extends BackButtonHelper implements Scene.SceneListener, View.OnLayoutChangeListener,
		AnimationHost, Shim.TouchHandler, TouchInterceptor {
	/**
	 * An activity that implements this gets onExit from finishDialog just before finish() is
	 * called.
	 */
	public interface OnExitListener {
		void onExit();
	}

	@NonNull
	protected final Activity activity;

	@NonNull
	protected DialogGestures.DialogConfig config;

	@Nullable private ViewGroup frame;
	@Nullable private Scene scene;
	// 0: initial, 1: hidden, 2: title shown, 3/4: shown (4 schedules a delayed back), 5: finished
	protected int state = 0;

	/**
	 * Delay in milliseconds between scheduleHide and dismissRunnable, which calls
	 * handleBack(false).
	 */
	private int hideDelayMs = 750;

	/**
	 * Created lazily on the main looper by scheduleHide. cancelHide and scheduleHide clear every
	 * message on it, which also drops any posted restoreTitleRunnable.
	 */
	@Nullable private Handler handler;

	private boolean transitioning;
	/**
	 * Stays false until the frame is laid out. Before that, setTitle and transitionTo only record
	 * the state, and applyState shows the scene later.
	 */
	private boolean laidOut;
	private boolean animated;

	// Selects the alternate scene for the hidden state
	private boolean useAltState;

	/**
	 * When true, sceneIdForState(true), which getSceneId reports, returns R.id.j for every state
	 * from 0 to 4.
	 */
	protected boolean sceneStacked;
	protected String pendingTitle;

	/**
	 * True between onStartScroll and onStopScroll. While it is set, both frame touch listeners
	 * ignore raw touches, so nested scroll and direct touch never feed gestureHandler together.
	 */
	boolean touchActive;
    boolean gestureEnded;

	/**
	 * Shared down time for every synthetic event, so that the down, the moves and the up form one
	 * gesture.
	 */
	long downTime;
    /**
     * Set in onStartScroll. When true and config.skipFling is false, onStopScroll disables fling
     * for the final up event.
     */
    private boolean childOverflows;

    /**
     * Position of the synthetic pointer; each scroll delta dy moves y by -dy.
     */
    @Nullable PointF lastTouch;
	@Nullable DialogGestures.GestureHandler gestureHandler;
	@Nullable private DialogGestures.FlingController flingController;
	@Nullable private CharSequence savedTitle;

	/**
	 * Only stores its arguments; nothing is hooked into the window until attachToWindow.
	 */
	public DialogHelper(@NonNull Activity activity, @NonNull DialogGestures.DialogConfig config) {
		this.activity = activity;
		this.config = config;
	}

	public final void attachToWindow() {
		Window window = activity.getWindow();

		// Lock the orientation while the dialog is shown
		OrientationLock lock = OrientationLock.from(activity);
		if(lock != null) {
			// Nested dialogs share one lock count. Only the first saves the requested orientation
			// and locks it, so detach can restore it when the count drops back.
			lock.lockCount++;
			if(lock.lockCount == 1) {
				lock.savedOrientation = lock.activity.getRequestedOrientation();
				lock.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			}
		}

		// Suppresses the window animation, leaving the scene transitions as the only visual
		// change.
		activity.overridePendingTransition(0, 0);

		final ViewGroup decor = (ViewGroup)window.getDecorView();
		final ViewGroup frame = (ViewGroup)decor.findViewById(R.id.enum__2);

		// Back key-ups are consumed and routed to dispatchBackPressed, while key-downs and all
		// other keys go to the original callback. On detach, this helper cleans up before the
		// original callback runs.
		window.setCallback(new CallbackWrapper(window.getCallback()) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				boolean processed = false;
				if(event.getAction() == KeyEvent.ACTION_UP) {
					if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						dispatchBackPressed();
						processed = true;
					}
				}
				if(!processed) {
					processed = super.dispatchKeyEvent(event);
				}
				return processed;
			}

			@Override
			public void onDetachedFromWindow() {
				detach();
				super.onDetachedFromWindow();
			}
		});

		// A null frame also fails this check, so a layout without a suitable frame throws.
		if(!(frame instanceof InterceptTouch.InterceptTouchHost)) {
			throw new RuntimeException("bad dialog_frame, " +
					"OnInterceptTouchListenerSupport required dialogFrame=" + frame);
		}

		this.frame = frame;

		Scene scene = Scene.SceneHost.findFromView(frame);
		this.scene = scene;

		// Without a scene nothing can be shown, so the activity is finished at once and no
		// listener is installed.
		if(scene == null) {
			activity.finish();
		} else {
			// The shim forwards its touches to handleTouch on this helper.
			Shim dragShim = (Shim)decor.findViewById(R.id.ll1l);
			dragShim.touchListener = this;

			// With edge 0, neither controller is created. gestureHandler stays null, and
			// handleTouch then treats any down event as a back press.
			if(config.edge != 0) {
				DialogGestures.FlingController fc = new DialogGestures.FlingController(this, frame, this,
						config);
				flingController = fc;
				gestureHandler = new DialogGestures.GestureHandler(this, frame, activity, fc);
				fc.scene = scene;

				((InterceptTouch.InterceptTouchHost)frame).setInterceptTouch(new InterceptTouch() {
					@Override
					public boolean handleTouch(MotionEvent ev) {
						boolean handled = false;
						// Intercepts only when no nested scroll is active, and only when
						// dispatchTouch returns 1, which takes the stream away from the children.
						if(!touchActive && gestureHandler != null) {
							switch(gestureHandler.dispatchTouch(ev)) {
								case 1:
									handled = true;
									break;
								default:
									break;
							}
						}
						return handled;
					}
				});

				frame.setOnTouchListener(new View.OnTouchListener() {
					@Override
					@SuppressLint("ClickableViewAccessibility")
					public boolean onTouch(View v, MotionEvent event) {
						boolean handled = false;
						if(!touchActive && gestureHandler != null) {
							switch(event.getAction()) {
								// Claiming ACTION_DOWN makes the frame receive the rest of the
								// gesture, but the down itself is not passed to gestureHandler
								// here; it only resets gestureEnded.
								case MotionEvent.ACTION_DOWN: {
									handled = true;
									gestureEnded = false;
									break;
								}
								default: {
									gestureHandler.dispatchTouch(event);
									handled = true;
								}
							}
						}
						return handled;
					}
				});
			}

			// If the frame is already laid out, the state is applied now; otherwise the first
			// decor layout change does it.
			if(frame.isAttachedToWindow() && frame.isLaidOut()) {
				laidOut = true;
				applyState();
			} else {
				decor.addOnLayoutChangeListener(this);
			}
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) {
		// Removed on the first call so the state is applied once per attach, not on every
		// relayout.
		v.removeOnLayoutChangeListener(this);
		laidOut = true;
		applyState();
	}

	/**
	 * States 0 and 1 cancel any pending title, force state 1 and show R.id.g when useAltState is
	 * set, else R.id.f. State 2 shows the title scene. States 3 and 4 set the target id and
	 * re-enter the same state, and state 5 finishes.
	 */
	private void applyState() {
		if(transitioning) return;

		Scene scene = this.scene;

		switch(state) {
			case 0:
			case 1: {
				cancelRestoreTitle();
				transitioning = false;
				switch(state) {
					case 0:
					case 1: break;
					case 2: restoreTitle(); break;
					case 4:
						cancelHide(); // fallthrough
					case 3:
						restoreTitle();
						break;
					default: return;
				}
				
				// Normalising to 1 makes the switch below pick the hidden scene. For example,
				// state 1 with useAltState shows R.id.g, and without it falls through to R.id.f.
				state = 1;
				scene = this.scene;
				if(scene != null && laidOut) {
					int sceneId = 0;
					switch(state) {
						case 1: if(useAltState) {
								sceneId = R.id.g;
								break;
							}
							// fallthru
						case 0:
							sceneId = R.id.f;
							break;
						case 2:
							sceneId = R.id.h;
							break;
						case 3:
						case 4:
							sceneId = R.id.i;
							break;
					}

					showScene(scene, sceneId, false, false);
				}
				break;
			}
			case 2: {
				showTitleScene(true);
				break;
			}
			case 3:
			case 4: {
				// Passing state == 4 as visibleBg keeps the state unchanged. The animated argument
				// to transitionTo is false, so no hide timer starts here.
				boolean immediate = state == 4;
				if(scene != null) scene.setTargetId(sceneIdForState(false));
				transitionTo(false, immediate);
				break;
			}
			case 5: {
				finishDialog();
				break;
			}
		}
	}

	/**
	 * Cancels pending handler work, releases the gesture handler and undoes one orientation lock.
	 */
	protected final void detach() {
		cancelHide();
		if(gestureHandler != null) gestureHandler.release();

		// Restore the orientation once the last lock is released
		OrientationLock lock = OrientationLock.from(activity);
		if(lock != null) {
			// The last lock restores the saved orientation; a count of 0 is left alone, so an
			// extra detach cannot drive it negative.
			if(lock.lockCount == 1) {
				lock.lockCount = 0;
				lock.activity.setRequestedOrientation(lock.savedOrientation);
			} else if(lock.lockCount > 0) {
				lock.lockCount--;
			}
		}
	}

	@Override
	public final void postAnimation(Runnable action) {
		ViewGroup frame = this.frame;
		if(frame != null) frame.postOnAnimation(action);
	}

	@Override
	public final boolean cancelPost(Runnable action) {
		ViewGroup frame = this.frame;
		return frame != null? frame.removeCallbacks(action):false;
	}

	@Override
	public final void setAnimated(boolean animated) {
		this.animated = animated;
	}

	@Override
	public final boolean shouldConsumeBack(boolean gestureOrButton) {
		switch(state) {
			case 0:
			case 5:
				return false;
			case 2: if(gestureOrButton) return false;
				break;
			case 1:
			case 3:
			case 4: break;
			default: return true;
		}

		Scene scene = this.scene;
		if(scene == null) return true;

		int currentId =  scene.getCurrentId();

		return !isValidSceneId(currentId) || scene.isAnimating(); // If not a valid scene id (wasn't init yet or wrong state) - then consume it
	}

	/**
	 * In states 0 and 1 it remembers the current title so that restoreTitle can put it back later.
	 */
	private void setTitleText(CharSequence text) {
		switch(state) {
			case 0:
			case 1: savedTitle = activity.getTitle(); break;
			default:
		}

		activity.setTitle(text);
	}

	/**
	 * Clears savedTitle after use, so a second call changes nothing.
	 */
	private void restoreTitle() {
		CharSequence savedTitle = this.savedTitle;
		if(savedTitle != null) {
			activity.setTitle(savedTitle);
			this.savedTitle = null;
		}
	}

	/**
	 * Chooses transitionIn when isIn is true, else transitionOut, and passes this helper as the
	 * last argument to Scene.show.
	 */
	private boolean showScene(Scene scene, int sceneId, boolean animated, boolean isIn) {
		this.animated = animated;
		return scene.show(sceneId, isIn? config.transitionIn:config.transitionOut,
				false, this);
	}

	private void cancelRestoreTitle() {
		if(handler != null) handler.removeCallbacks(restoreTitleRunnable);
		pendingTitle = null;
	}

	/**
	 * Moves to state 2. In state 2 it only updates the text; from 0 or 1 it saves the current
	 * title, from 4 it cancels the hide timer, and in 5 it is ignored. Coming from state 0 makes
	 * showTitleScene set the target id first.
	 */
	public final void setTitle(String text) {
		cancelRestoreTitle();

		boolean initial = false;
		switch(state) {
			case 2:
				setTitleText(text);
				return;
			case 0:
				initial = true; // fallthrough
			case 1:
				savedTitle = activity.getTitle();
				break;
			case 3: break;
			case 4:
				cancelHide();
				break;
			default: return;
		}

		setTitleText(text);

		state = 2;
		if(laidOut) {
			showTitleScene(initial);
		}
	}

	/**
	 * Called with state already 2, so the target id set here is R.id.k.
	 */
	private void showTitleScene(boolean initial) {
		Scene scene = this.scene;

		if(scene != null) {
			if(initial) scene.setTargetId(sceneIdForState(false));
			showScene(scene, R.id.h, false, false);
		}
	}

	/**
	 * visibleBg selects state 4 over 3. Only an animated entry, which comes from onSceneChanged,
	 * schedules the hide timer.
	 */
	private void transitionTo(boolean animated, boolean visibleBg) {
		state = visibleBg? 4 : 3;
		if(laidOut) {
			// The scene is switched now; an animated entry into state 4 also starts the hide timer.
			if(animated && state == 4) scheduleHide();
			Scene scene = this.scene;
			if(scene != null) {
				showScene(scene, R.id.i, false, false);
			}
		}
	}

	@Override
	public final void handleBack(boolean buttonPressed) {
		switch(state) {
			case 0: finishDialog(); break;
			case 1:
			case 2:
			case 3:
			case 4:
				if(shouldConsumeBack(buttonPressed)) {
					Scene scene = this.scene;
					if(scene == null || !laidOut) finishDialog();
					else {
						int nextId = sceneIdForState(false);
						int currentId = scene.getCurrentId();
						if(nextId == currentId) break; // Ignore
						else if(nextId == Integer.MIN_VALUE) finishDialog();
						else showScene(scene, nextId, buttonPressed, true);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Sets state 5 before finishing, so that later callbacks see the dialog as finished. The
	 * pending transition is suppressed after finish() so that the exit also runs without
	 * animation.
	 */
	private void finishDialog() {
		state = 5;
		if(activity instanceof OnExitListener) {
			((OnExitListener)activity).onExit();
		}
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}

	@Override
	public final void onSceneChanged(int sceneId, boolean transition) {
		Scene scene = this.scene;
		if(scene == null) throw new RuntimeException("no scene for dialogFrame=" + frame);

		boolean validSceneId = isValidSceneId(sceneId);
		if(!transition && validSceneId) {
			finishDialog();
		} else if(!transition && !validSceneId || transition && validSceneId) {
			switch(state) {
				case 4: scheduleHide();
                    break;
                default:
			}
		} else if(transition) {
			// Transition to an invalid scene id
			switch(state) {
				case 3: transitionTo(true, false); break;
				case 4: transitionTo(true, true); break;
				default:
					break;
			}
		}
	}

	/**
	 * Clears every pending message first, so only one hide is pending. With 750 ms,
	 * handleBack(false) runs 750 ms after the latest call.
	 */
	private void scheduleHide() {
		Handler handler = this.handler;
		if(handler == null) {
			handler = this.handler = new Handler(Looper.getMainLooper());
		}
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(dismissRunnable, hideDelayMs);
	}

	private void cancelHide() {
		if(handler != null) handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 0 counts as valid here.
	 */
	private static boolean isValidSceneId(int sceneId) {
		return sceneId == 0 || sceneId == R.id.l1li || sceneId == R.id.j ||
			sceneId == R.id.k || sceneId == R.id.l;
	}

	/**
	 * The argument pendingTitle is read before setTitle calls cancelRestoreTitle, which nulls the
	 * field, so the pending text still gets through.
	 */
	private Runnable restoreTitleRunnable = new Runnable() {
		@Override
		public final void run() {
			setTitle(pendingTitle);
		}
	};

	/**
	 * Acts as a non-button back, so shouldConsumeBack(false) decides whether it acts.
	 */
	Runnable dismissRunnable = new Runnable() {
		@Override
		public final void run() {
			handleBack(false);
		}
	};

	/**
	 * For example, in state 2 with sceneStacked set, passing true gives R.id.j and false gives
	 * R.id.k. State 5 and unknown states give Integer.MIN_VALUE.
	 */
	private int sceneIdForState(boolean stateChanging) {
		switch(state) {
			case 0:
			case 1: return sceneStacked && stateChanging? R.id.j:0;
			case 2: return sceneStacked && stateChanging? R.id.j:R.id.k;
			case 3:
			case 4: return sceneStacked && stateChanging? R.id.j:R.id.l;
		}
		return Integer.MIN_VALUE;
	}

	@Override
	public final int getSceneId() {
		return sceneIdForState(true);
	}

	@Override
	public final int getFrameOffset() {
		return frame != null && config.edge == 1? frame.getHeight() :
			frame != null && config.edge == 2? frame.getBottom() : 0;
	}

	@Override
	public final boolean canDismiss() {
		return true;
	}

	@Override
	public final boolean isShowing() {
		switch(state) {
			case 1:
			case 2:
			case 3:
			case 4: return true;
			default: return false;
		}
	}

	@Override
	public final boolean handleTouch(MotionEvent ev) {
		boolean res = true;
		if(gestureHandler != null) {
			res = gestureHandler.handleTouch(ev);
		} else {
			if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				handleBack(true);
			} else {
				res = false;
			}
		}

		return res;
	}

	@Override
	public final boolean dispatchBackPressed() {
		if(!super.dispatchBackPressed()) {
			handleBack(false);
		}
		return true;
	}

    /**
     * With gestures disabled it still claims the scroll but feeds nothing. Otherwise it starts a
     * synthetic drag with ACTION_DOWN at x 0 and half the parent height; for an 800 px parent, y
     * is 400.
     */
    public final boolean onStartScroll(View parent, View target) {
        touchActive = true;
        if(!config.gesturesEnabled) return true; // Consume scroll event

        PointF lastTouch = this.lastTouch;
        if(lastTouch == null) lastTouch = this.lastTouch = new PointF();
        TouchSink gestureHandler = this.gestureHandler;
        if(gestureHandler != null) {
            downTime = SystemClock.uptimeMillis();
            int middlePoint = parent.getHeight() / 2;

            // Non-ScrollView targets and empty ScrollViews are treated as overflowing.
            boolean childOverflowsVert = true;
            if(target instanceof ScrollView) {
                ScrollView sv = (ScrollView)target;
                if(sv.getChildCount() > 0) {
                    int childHeight = sv.getChildAt(0).getMeasuredHeight();
                    if(childHeight <= sv.getMeasuredHeight()) childOverflowsVert = false;
                }
            }
            childOverflows = childOverflowsVert;

            lastTouch.set(2f, middlePoint);
            // Synthetic down event starting the drag
            MotionEvent ev = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 0f, lastTouch.y, 0);
            gestureHandler.dispatchTouch(ev);
            ev.recycle();
        }
        return true; // Consume scroll event
    }

    /**
     * Once the scene progress passes +0.025 (with the parent's scrollY at least 0) or drops below
     * -0.025, the whole dy goes to the drag and the child does not scroll. For example, dy 10 at y
     * 400 moves the pointer to 390 and sets consumed[1] to 10.
     */
    public final void onPreScroll(View parent, int dy, int[] consumed) {
        if(!config.gesturesEnabled) return;

        TouchSink gestureHandler = this.gestureHandler;
        PointF lastTouch = this.lastTouch;
        Scene scene = this.scene;

        if(gestureHandler != null && scene != null && lastTouch != null) {
            float progress = scene.getProgress();
            boolean startDragging = progress > 0.025f && parent.getScrollY() >= 0;
            boolean stopDragging = progress < -0.025f;
            if(startDragging || stopDragging) {
                lastTouch.y -=dy;
                MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        0f, lastTouch.y, 0);
                gestureHandler.dispatchTouch(ev);
                ev.recycle();
                consumed[1] = dy;
            }
        }
    }

    /**
     * Scroll left over by the child keeps driving the drag.
     */
    public final void onScroll(int dyUnconsumed) {
        if(!config.gesturesEnabled) return;
        TouchSink gestureHandler = this.gestureHandler;
        if(gestureHandler == null) return;

        PointF lastTouch = this.lastTouch;
        if(dyUnconsumed != 0 && lastTouch != null) {
            lastTouch.y -=dyUnconsumed;
            MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    0f, lastTouch.y, 0);
            gestureHandler.dispatchTouch(ev);
            ev.recycle();
        }
    }

    /**
     * touchActive is cleared even when gestures are disabled. The synthetic up ends the drag;
     * fling is off only for this event and is re-enabled right after.
     */
    public final void onStopScroll() {
        if(touchActive) gestureEnded = true;
        touchActive = false;

        if(!config.gesturesEnabled) return;

        TouchSink gestureHandler = this.gestureHandler;
        DialogGestures.FlingController flingController = this.flingController;
        PointF lastTouch = this.lastTouch;
        if(gestureHandler == null|| flingController == null || lastTouch == null) return;

        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                0f, lastTouch.y, 0);

        if(childOverflows && !config.skipFling) {
            flingController.setFlingEnabled(false); // No fling for this up event
        }
        gestureHandler.dispatchTouch(ev);
        flingController.setFlingEnabled(true);
    }
}
