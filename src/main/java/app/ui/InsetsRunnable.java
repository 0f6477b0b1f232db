/*
 * Runs one of two deferred actions, chosen by kind, on a target of the matching type. For kind 0
 * the target is an AdjustToSoftKeyboardBehavior. It copies the last keyboard height into the
 * bottom margin of the layout params stored for the current scene, and for the zero scene when
 * another scene is current, then re-applies the current scene. Any other kind treats the target as
 * a DialogBehavior and runs its attach callback if it has not run yet.
 */
package app.ui;

import android.view.ViewGroup;

import com.lanvobex.audioplayer.unlock.R;
import com.lanvobex.widget.base.AdjustToSoftKeyboardBehavior;
import com.lanvobex.widget.base.DialogBehavior;

public final class InsetsRunnable implements Runnable {
  /**
   * 0 selects the keyboard action and every other value the dialog action; the target must have
   * the matching class or the cast throws.
   */
  public final int kind;
  public final Object target;

  public InsetsRunnable(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        AdjustToSoftKeyboardBehavior keyboardBehavior = (AdjustToSoftKeyboardBehavior) this.target;
        // The scene found for the parent view is cast to RootViewSceneHelper, whose sceneId names
        // the scene currently shown.
        Scene scene = AnimatorBase.findSceneFor(keyboardBehavior.parentView);
        if (scene != null) {
          RootViewSceneHelper rootViewSceneHelper = (RootViewSceneHelper) scene;
          int sceneId = rootViewSceneHelper.sceneId;
          // The zero scene gets the keyboard margin here only when it is not current; when it is
          // current, the general step below covers it.
          if (sceneId != 0 && sceneId != R.id._tag_scene_zero) {
            SceneParams zeroSceneParams = (SceneParams) keyboardBehavior.parentView.getTag(R.id._tag_scene_zero);
            if (zeroSceneParams != null) {
              ViewGroup.MarginLayoutParams zeroSceneLayoutParams = (ViewGroup.MarginLayoutParams) zeroSceneParams.layoutParams;
              if (zeroSceneLayoutParams != null) {
                zeroSceneLayoutParams.bottomMargin = keyboardBehavior.lastKeyboardHeight;
              }
            }
          }

          // Scene parameters are stored as tags on the parent view, keyed by scene id.
          SceneParams sceneParams = (SceneParams) keyboardBehavior.parentView.getTag(sceneId);
          if (sceneParams != null) {
            ViewGroup.MarginLayoutParams sceneLayoutParams = (ViewGroup.MarginLayoutParams) sceneParams.layoutParams;
            if (sceneLayoutParams != null) {
              sceneLayoutParams.bottomMargin = keyboardBehavior.lastKeyboardHeight;
            }
            FrameAnimator transitionAnimator = rootViewSceneHelper.transitionAnimator;
            // The re-application reuses the helper animator's duration in seconds, e.g. 300 ms
            // gives 0.3, or 1.0 when there is no animator.
            float duration = transitionAnimator != null ? transitionAnimator.durationMs / 1000.0F : 1.0F;
            rootViewSceneHelper.changeScene(sceneId, duration, true, null);
          }
        }
        break;
      default:
        DialogBehavior dialogBehavior = (DialogBehavior) this.target;
        // attachedOnce keeps the attach callback from running a second time; null stands in for
        // the view argument.
        if (!dialogBehavior.attachedOnce) {
          dialogBehavior.onViewAttachedToWindow(null);
        }
        break;
    }
  }
}
