/*
 * Animates the views under an activity's decor view between scenes, where each view can carry
 * SceneParams tags keyed by a scene id. setSceneNow gathers the params for the new scene and
 * records each view's starting bounds, alpha, scale, elevation and visibility in
 * captureLayoutParameters. It then applies the target values, lays the tree out once to read the
 * target bounds, and puts the views back at their starting layout. setRatio interpolates between
 * the two ends, either directly or through a TransitionAnimator started by animateTransition.
 * endTransition snaps the views to one end, and resetTransition returns the helper to idle; the
 * shared fields state, ratio, currentScenes, sceneId and previousSceneId tie these calls together.
 * The view tree callbacks re-enter the scene when insets change and skip one frame after a layout
 * that happens mid-transition, and LoadableBehaviors are loaded on demand and told when a scene is
 * reached.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;

import com.lanvobex.audioplayer.unlock.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.widget.base.LoadableBehavior;

import java.lang.reflect.Method;

/** @noinspection OverlyCoupledClass*/
public abstract class RootViewSceneHelper implements ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnWindowAttachListener,
        ViewTreeObserver.OnGlobalLayoutListener, View.OnApplyWindowInsetsListener, Scene
{
    private static final String TAG = "RootViewSceneHelper";

    /**
     * Shared by all instances; it is looked up on the first call to layoutView that does not use a
     * normal layout, then reused.
     */
    public static Method layoutMethod; // View.setFrame()/setLeftTopRightBottom(), resolved lazily

    /**
     * Reused for every scene switch: collectSceneParams clears and refills it,
     * captureLayoutParameters may null out entries, and resetTransition clears it again.
     */
    public final SceneList activeScenes; // Collecting all SceneParams to work with (for fast iteration)
    public final SceneList animations; // StateAnims to work with

    /**
     * May be null; null entries are skipped by every loop over it.
     */
    public BehaviorList behaviors;

    public Activity activity;
    public boolean useScreenHeight; // Root view is measured with the screen height as AT_MOST limit

    public ViewGroup sceneRoot;
    public boolean hasOverlay; // When set, views with an active StateAnim keep their translation

    public int state; // 0 - idle, 1 - transition ready for ratio updates, 2 - applying scene
    public int sceneId; // Currently set scene ID
    public int previousSceneId; // Previous scene ID
    /**
     * Set by animateTransition when the run goes back toward the starting values; resetTransition
     * passes it to the animator's listener as the direction.
     */
    public boolean reversing;
    /**
     * onGlobalLayout sets this to 1 during a transition, and onPreDraw uses it up by cancelling
     * exactly one draw.
     */
    public int preDrawSkips;

    /**
     * Progress of the current transition, 0 at the starting values and 1 at the targets; setRatio
     * clamps it, and it is reset to 0 on a real scene change and by resetTransition.
     */
    public float ratio;
    public int[] stateAnimIds;

    public SparseIntArray stateAnimStates; // Key = state id (0 skipped), Value = bit index
    public SceneList collectedScenes;
    public SceneList pendingScenes;

    /**
     * True while setSceneNow is applying a scene; a nested setSceneNow call made during that time
     * returns 0 without doing anything.
     */
    public boolean transitioning;
    public boolean skipTraversal;
    /**
     * The fadeFlag of the last setSceneNow; it decides whether parent links are fixed and whether
     * an inset change re-enters the scene. resetTransition clears it.
     */
    public boolean lastFadeFlag;
    /**
     * Set by setSceneNow and set to null by resetTransition; setRatio and endTransition iterate
     * it, so they depend on a transition having been set up.
     */
    public SceneList currentScenes;
    public TransitionAnimator transitionAnimator;

    public RootViewSceneHelper(Activity activity){
        // The decor view becomes the scene root, so every scene lookup starts from the top of the
        // window.
        final ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        Checks.checkNotNull(decorView);

        activeScenes = new SceneList(true, 16, SceneParams.class);
        animations = new SceneList(true, 16, StateAnim.class);

        sceneRoot = decorView;
        hasOverlay = false;
        this.activity = activity;

        // The cast requires the activity's inflater to be a SceneLayoutInflater, and throws
        // ClassCastException otherwise.
        final SceneLayoutInflater inflater = (SceneLayoutInflater)activity.getLayoutInflater();

        inflater.defaultParent = this;

        final View root = sceneRoot;

        if(root.getTag(R.id._tag_scene) != null){ // Coding error on our side
            Log.e(TAG, "", new Exception());
        }

        // Stores this helper on the root under the scene tag and replaces any earlier helper; the
        // check above only logs when a second helper is made for the same decor view.
        root.setTag(R.id._tag_scene, this);
    }

    // If given params are using a tag - look up the tagged params for it and copy the values not set on params, together with their flags.
    public static SceneParams inheritParams(SceneParams params, View view, SceneParams tagParams){
        // A tagId of -1 turns inheritance off and returns null. A tagId of 0 uses the tagParams
        // passed in. Any other value reads the view tag with that id and replaces the argument.
        final int tagVal = params.tagId;

        if(tagVal == -1){
            return null;
        }
        if(tagVal != 0){
            tagParams = (SceneParams)view.getTag(tagVal);
        }

        if(tagParams != null){
            final int pFlags = tagParams.flags;
            int flags = params.flags;

            // Each block copies a value only when params lacks the "set" bit and the source has
            // it, so a value set explicitly on params always wins. Example: params.flags 0x0 and
            // tag flags 0x100 with alpha 0.5 give params.targetAlpha 0.5 and flags 0x100.
            if((flags & 0x100) == 0 && (pFlags & 0x100) != 0){ // alpha
                params.targetAlpha = tagParams.targetAlpha;
                flags |= 0x100;
            }
            if((flags & 0x200) == 0 && (pFlags & 0x200) != 0){ // ratio mode and minRatio
                // The low three bits hold the ratio mode and are replaced by the tag's mode.
                // Example: flags 0x003 and pFlags 0x201 give (0x003 & ~7) | 0x1 | 0x200 = 0x201.
                flags = flags & ~7 | pFlags & 7 | 0x200;
                params.minRatio = tagParams.minRatio;
            }
            if((flags & 0x400) == 0 && (pFlags & 0x400) != 0){ // scale
                params.targetScale = tagParams.targetScale;
                flags |= 0x400;
            }
            if((flags & 0x800) == 0 && (pFlags & 0x800) != 0){ // layout params
                params.layoutParams = tagParams.layoutParams;
                flags |= 0x800;
            }
            if((flags & 0x1000) == 0 && (pFlags & 0x1000) != 0){
                // Bit 0x1000 guards the copy of bit 0x1000000, the bit that makes collectScenes
                // leave the params out.
                flags = flags & ~0x1000000 | pFlags & 0x1000000 | 0x1000;
            }
            // Unlike the blocks around it, this acts when params has 0x2000000 and the tag lacks
            // it. Bit 0x2000000 makes captureLayoutParameters read visibility from the view, so
            // clearing it here makes params use the tag's explicit startVisibility instead.
            if((flags & 0x2000000) != 0 && (pFlags & 0x2000000) == 0){ // visibility
                flags &= ~0x2000000;
                params.startVisibility = tagParams.startVisibility;
            }
            if((flags & 0x2000) == 0 && (pFlags & 0x2000) != 0){
                flags = flags & ~0x4000000 | pFlags & 0x4000000 | 0x2000;
            }
            if((flags & 0x4000) == 0 && (pFlags & 0x4000) != 0){
                flags = flags & ~0x8000000 | pFlags & 0x8000000 | 0x4000;
            }
            if((flags & 0x8000) == 0 && (pFlags & 0x8000) != 0){ // elevation
                params.targetElevation = tagParams.targetElevation;
                flags |= 0x8000;
            }
            if((flags & 0x40) == 0 && (pFlags & 0x40) != 0){
                // Takes both 0x10000000 and 0x20000000 from the tag and marks 0x40.
                // captureLayoutParameters uses these two bits to decide whether a view that is
                // GONE at both ends is dropped.
                flags = pFlags & 0x20000000 | (flags & ~0x10000000 | pFlags & 0x10000000) & ~0x20000000 | 0x40;
            }

            // Fields whose bits were already set on params stay unchanged. The tag params are
            // returned, or null when the view has no such tag.
            params.flags = flags; // Set new flags
        }
        return tagParams;
    }

    // Gathers scenes in the descendants of the given ViewGroup, skipping NoTraverseGroups which have skipTraversal set.
    public static void collectScenes(int scene, SceneList list, ViewGroup vg){
        // Only descendants are visited, not vg itself; collectSceneParams adds the root's own
        // params separately.
        final int childCount = vg.getChildCount();

        for(int i = 0; i < childCount; i++){
            final View v = vg.getChildAt(i);
            final Object sceneParamsObj = v.getTag(scene);

            if(sceneParamsObj != null){
                final SceneParams sceneParams = (SceneParams)sceneParamsObj;
                final int flags = sceneParams.flags;

                // Params carrying bit 0x1000000 are left out of the scene entirely.
                if((flags & 0x1000000) == 0){
                    list.add(sceneParams);
                }
            }
            // A NoTraverseGroup's own params are still collected above; only its children are
            // skipped when skipTraversal() returns true.
            if(v instanceof ViewGroup){
                if(!(v instanceof NoTraverseGroup)){
                    collectScenes(scene, list, (ViewGroup)v);
                }else if(!((NoTraverseGroup)v).skipTraversal()){
                    collectScenes(scene, list, (ViewGroup)v);
                }
            }
        }
    }

    // Copies the ratio mode flags and minRatio to the parent params when both point to the same view
    public static void fixParentLinks(SceneList scenes, int count){
        // Every entry up to count must be non-null and have a parentScene, because parent.view is
        // read without a check.
        final SceneParams[] items = (SceneParams[])scenes.items;

        for(int i = 0; i < count; i++){
            final SceneParams sp = items[i];
            final View v = sp.view;
            final SceneParams parent = sp.parentScene;

            // Applies only when the parent params describe the same view. The child's ratio mode
            // and minRatio then override the parent's, so both follow the same remeasure rule in
            // setRatio.
            if(parent.view == v){
                parent.flags = parent.flags & ~7 | sp.flags & 7;
                parent.minRatio = sp.minRatio;
            }
        }
    }

    public static SceneParams createSceneParams(View v, boolean overlay){
        // Every target starts as the view's present value, so the params change nothing until
        // their fields are edited.
        final SceneParams params = new SceneParams(v);

        // Always fill all fields from the current view state
        params.startVisibility = v.getVisibility();
        params.layoutParams = v.getLayoutParams();
        params.targetAlpha = v.getAlpha();
        params.targetScale = v.getScaleX();
        params.targetElevation = v.getElevation();

        // A fixed starting flag word.
        params.flags = 67153665;
        // With an overlay, the params and the view's shared PairHolder point at each other, and
        // the holder is created on first use.
        if(overlay){
            final PairHolder secondary = getActiveSceneAndStateTag(v);

            secondary.primary = params;
            params.secondary = secondary;
        }

        return params;
    }

    // -1 index means the last child
    public static final View findAttachView(ViewGroup parent, int forId, int index){
        // Apart from -1, index counts from 1: index 1 reads child 0.
        final int childCount = parent.getChildCount();

        // The message uses the resource entry name only for real ids; 0 and -1 are printed as
        // numbers because they are not resource ids.
        if(childCount <= 0){ // Sanity check
            Log.e("SceneViewGroupHelper", Preconditions.newStringBuilder("failed to attach SceneParams - no views, forId=")
                    .append(forId != 0 && forId != -1 ? (Object)parent.getResources().getResourceEntryName(forId) : (Object)Integer.valueOf(forId))
                    .append(" parent=").append(parent).toString());
            return null;
        }
        View v = index == -1 ? parent.getChildAt(childCount - 1) : parent.getChildAt(index - 1);

        // With forId -1 the child at the position is returned as is. Otherwise the positional
        // child is used only if its id matches; if not, findViewById searches parent's whole
        // subtree and may return null after logging.
        if(forId != -1){
            if(v.getId() != forId){
                v = parent.findViewById(forId);
                if(v == null){
                    Log.e("SceneViewGroupHelper", Preconditions.newStringBuilder("failed to attach SceneParams - view is null for forId=")
                            .append(parent.getResources().getResourceEntryName(forId)).append(" parent=").append(parent).toString());
                }
            }
        }

        return v;
    }

    public static PairHolder getActiveSceneAndStateTag(View v){
        // Created lazily and stored on the view, so every later call for the same view returns the
        // same holder. This is what lets the params of several scenes share one holder.
        PairHolder holder = (PairHolder)v.getTag(R.id._tag_activeSceneAndState);

        if(holder == null){
            holder = new PairHolder();
            v.setTag(R.id._tag_activeSceneAndState, holder);
        }
        return holder;
    }

    // Alpha multiplier of the active StateAnim, if it has flag 0x1000 set
    public static float getStateAnimAlpha(SceneParams params){
        // Returns 1 when there is no holder, no StateAnim, or the anim lacks flag 0x1000, so
        // multiplying a target alpha by the result leaves it unchanged.
        final PairHolder secondary = params.secondary;

        if(secondary != null){
            final StateAnim anim = secondary.secondary;

            if(anim != null && (anim.flags & 0x1000) != 0){
                return anim.alpha;
            }
        }
        return 1.0F;
    }

    public static final void layoutView(View v, int l, int t, int r, int b, boolean measureWithLayout){
        // When measureWithLayout is true, the normal layout() runs. When false, the view's bounds
        // are set by reflection without going through layout().
        if(!measureWithLayout){ // Controlled layout() via private API
            Method m = layoutMethod;

            if(m == null){
                try{
                    // The name depends on the SDK level: setFrame below API 29,
                    // setLeftTopRightBottom from API 29.
                    m = View.class.getDeclaredMethod(Build.VERSION.SDK_INT < 29 ? "setFrame" : "setLeftTopRightBottom",
                            int.class, int.class, int.class, int.class);
                    layoutMethod = m;
                    m.setAccessible(true);
                }catch(NoSuchMethodException e){
                    // From API 29 a missing method throws; below it, setLeftTopRightBottom is
                    // tried as a fallback.
                    if(Build.VERSION.SDK_INT >= 29){
                        throw new RuntimeException(e);
                    }
                    try{
                        m = View.class.getDeclaredMethod("setLeftTopRightBottom", int.class
                                , int.class, int.class, int.class);
                        layoutMethod = m;
                        m.setAccessible(true);
                    }catch(NoSuchMethodException e1){
                        throw new RuntimeException(e1);
                    }
                }
            }
            try{
                m.invoke(v, l, t, r, b);
            }catch(Exception e){
                // Any reflection failure during the call is rethrown as a RuntimeException.
                throw new RuntimeException(e);
            }
        }else{ // Standard layout()
            v.layout(l, t, r, b);
        }
    }

    public static void linkScenes(SceneList scenes, int count){
        // Entries set to null by captureLayoutParameters are skipped.
        final SceneParams[] items = (SceneParams[])scenes.items;

        for(int i = 0; i < count; i++){
            final SceneParams sp = items[i];

            if(sp != null){
                final PairHolder secondary = sp.secondary;

                if(secondary != null){
                    // Points each shared holder back at the params of the scene now in use, since
                    // one holder serves every scene of its view.
                    secondary.primary = sp;
                }
            }
        }
    }

    // Without duration the transition is finished immediately, otherwise it's animated
    public final void startTransition(boolean forward, float velocity, float duration, int overshootFlags, float overshoot, SwipeDirectionListener listener){
        // Snaps to the end at once. The listener is called only when endTransition reports work,
        // which means the helper was not idle.
        if(duration <= 0.0F){
            final boolean reverse = !forward;

            if(endTransition(false, reverse) && listener != null){
                listener.onDirectionChanged(sceneId, reverse);
            }
        }else{
            animateTransition(forward, velocity, duration, overshootFlags, overshoot, listener);
        }
    }

    public final boolean changeScene(int scene, float duration, boolean force, SwipeDirectionListener listener){
        // With no duration the scene is entered at once through reenterScene, and the listener
        // hears a forward finish only when that succeeds.
        if(duration <= 0.0F){
            if(!reenterScene(scene)){
                return false;
            }
            if(listener != null){
                listener.onDirectionChanged(sceneId, false);
            }
        }else{
            // setSceneNow prepares the transition (state 1, ratio 0 on a real change) so the
            // animation can drive it. When it refuses, the listener is still told with the
            // unchanged sceneId, and false is returned.
            if(setSceneNow(scene, false, false, force) != 1){
                if(listener != null){
                    listener.onDirectionChanged(sceneId, false);
                }
                return false;
            }
            animateTransition(true, 0.0F, duration, 0, 0.0F, listener);
        }
        return true;
    }

    public final void animateTransition(boolean forward, float velocity, float duration, int overshootFlags, float overshoot, SwipeDirectionListener listener){
        // Only a prepared transition (state 1) is animated. In any other state the listener gets
        // the final direction immediately.
        if(state == 1){
            TransitionAnimator animator = this.transitionAnimator;

            // The animator is created once and reused by later calls.
            if(animator == null){
                animator = new TransitionAnimator(this);
                this.transitionAnimator = animator;
                animator.interpolator = new DecelerateInterpolator(2.0F);
                animator.threshold = 0.9999;
                animator.flags |= 0x10;
            }
            animator.overshootFlags = 0;
            animator.overshoot = 0.0F;
            // A running animation is cancelled before its fields are changed, so a restart never
            // mixes old and new settings.
            animator.cancel();
            reversing = !forward;

            // Velocity is clamped to 0..10
            final float clampedVelocity = !(velocity > 10.0F) ? velocity < 0.0F ? 0.0F : velocity : 10.0F;
            // The time is 1 / (1/duration + velocity). Example: duration 0.3 and velocity 0 give
            // 0.3 s; velocity 10 gives 1 / (3.33 + 10) ≈ 0.075 s. A duration of 0 or less counts
            // as 1.
            final float time = Math.abs(1.0F / (1.0F / (duration <= 0.0F ? 1.0F : duration) + clampedVelocity));

            animator.listener = listener;
            animator.overshootFlags = overshootFlags;
            animator.overshoot = overshoot;
            // Starting from the current ratio lets a half-finished swipe carry on from where it
            // stopped.
            animator.fromRatio = ratio;
            animator.toRatio = forward ? 1.0F : 0.0F;
            animator.forward = forward;
            // The seconds are turned into rounded milliseconds; 0.075 s becomes 75 ms.
            animator.start((long)(time * 1000.0F + 0.5F), 0.0, 1.0, true);
        }else if(listener != null){
            listener.onDirectionChanged(sceneId, !forward);
        }
    }

    // Applies target alpha, visibility and scale of the given params
    public final void applyTargetValues(SceneList list, int scene, boolean notifyBehaviors){
        final int size = list.size;
        final SceneParams[] items = (SceneParams[])list.items;
        // Read before the loop so behaviors receive the previous scene of this switch.
        final int previousSceneId = this.previousSceneId;

        for(int i = 0; i < size; i++){
            final SceneParams sp = items[i];

            if(sp != null){
                final View v = sp.view;
                final int flags = sp.flags;

                // Bit 0x20000 is set by captureLayoutParameters only when alpha or visibility
                // differ, and the alpha is scaled by any active StateAnim's alpha.
                if((flags & 0x20000) != 0){
                    v.setAlpha(getStateAnimAlpha(sp) * sp.targetAlpha);
                    // Visibility is applied only when 0x2000000 is clear, meaning the params hold
                    // an explicit visibility instead of the view's own.
                    if((sp.flags & 0x2000000) == 0){
                        v.setVisibility(sp.startVisibility);
                    }
                }
                // Bit 0x40000 marks a scale change, and X and Y are always given the same value.
                if((flags & 0x40000) != 0){
                    final float scale = sp.targetScale;

                    v.setScaleX(scale);
                    v.setScaleY(scale);
                }
            }
        }
        // Behaviors are told the scene is complete (true), with the new and previous scene ids.
        if(notifyBehaviors){
            final BehaviorList behaviors = this.behaviors;

            if(behaviors != null){
                final LoadableBehavior[] lbs = (LoadableBehavior[])behaviors.items;
                final int count = behaviors.size;

                for(int i = 0; i < count; i++){
                    final LoadableBehavior behavior = lbs[i];

                    if(behavior != null){
                        behavior.updateForScene(this, true, scene, previousSceneId);
                    }
                }
                behaviors.compact();
            }
        }
    }

    // Returns 1 if the scene was entered, 0 otherwise
    public final int setSceneNow(int scene, boolean immediate, boolean fadeFlag, boolean force){
        final int currentSceneId = this.sceneId;

        // Runs when the scene differs, when a transition is pending, or when force is set, but
        // never during a nested call while a scene is being applied.
        if((currentSceneId != scene || state != 0 || force) && !transitioning){
            final ViewGroup sceneRoot = this.sceneRoot;
            final boolean sceneChanged = scene != currentSceneId || force;
            final boolean prevFadeFlag = this.lastFadeFlag;
            boolean skipParentLinks;

            // With a transition already pending, a previous fade lets the new fadeFlag decide
            // whether parent links are fixed. Without a previous fade, a fade request for a
            // different scene is refused with 0.
            if(state != 0){
                if(prevFadeFlag){
                    skipParentLinks = fadeFlag;
                }else{
                    if(fadeFlag && sceneChanged){
                        return 0;
                    }
                    skipParentLinks = false;
                }
                // The ratio is reset only on a real change, so re-entering the same scene keeps
                // its progress, and it is reapplied near the end of this method.
                if(sceneChanged){
                    this.ratio = 0.0F;
                }
                final TransitionAnimator animator = this.transitionAnimator;

                if(animator != null && animator.isRunning()){
                    final SwipeDirectionListener listener = animator.listener;

                    if(listener != null){
                        // The running animator's listener hears either that the same scene
                        // finished forward (immediate re-entry) or that the run went back to the
                        // previous scene.
                        if(!sceneChanged && immediate){
                            listener.onDirectionChanged(scene, false);
                        }else{
                            listener.onDirectionChanged(previousSceneId, true);
                        }
                    }
                    animator.cancel();
                }
            }else{
                skipParentLinks = false;
            }

            final SceneList behaviors = this.behaviors;

            if(behaviors != null){
                final LoadableBehavior[] lbs = (LoadableBehavior[])behaviors.items;
                final int count = behaviors.size;

                for(int i = 0; i < count; i++){
                    final LoadableBehavior behavior = lbs[i];

                    // Only behaviors in state 0 whose sceneIds contain this scene are loaded; -1
                    // ends the id list. Loading happens before the params are collected below.
                    if(behavior != null && behavior.state == 0){
                        final int[] sceneIds = behavior.sceneIds;

                        if(sceneIds != null){
                            for(int id : sceneIds){
                                if(id == -1){
                                    break;
                                }
                                if(id == scene){
                                    behavior.loadLayout(this.sceneRoot.getContext(), this, scene);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            final SceneList activeScenes = this.activeScenes;

            collectSceneParams(scene, activeScenes, sceneRoot);
            reversing = false;

            final int count = activeScenes.size;

            this.lastFadeFlag = fadeFlag;
            this.currentScenes = activeScenes;
            // previousSceneId moves only on a real change, so re-entering a scene keeps the older
            // previous id.
            if(sceneChanged){
                previousSceneId = this.sceneId;
            }
            this.sceneId = scene;

            // Starting rects are needed only for an animated switch to another scene.
            final boolean captureRects = !immediate && sceneChanged;

            state = 2;
            // Parent links are not fixed for the zero scene, or when skipParentLinks is set.
            if(!skipParentLinks && scene != 0 && scene != R.id._tag_scene_zero){
                fixParentLinks(activeScenes, count);
            }
            // Stays true while values are applied and layouts run, so any setSceneNow triggered
            // from inside is refused.
            transitioning = true;
            if(sceneChanged || captureRects){
                captureLayoutParameters(sceneChanged, activeScenes, count, captureRects, immediate, true);
            }
            if(hasOverlay){
                linkScenes(activeScenes, count);
            }

            // The immediate path ends idle. On a change it restores view styles, lays out, applies
            // targets and resets; for the same scene it snaps the pending transition to its
            // targets.
            if(immediate){
                if(sceneChanged){
                    final int size = activeScenes.size;
                    final SceneParams[] items = (SceneParams[])activeScenes.items;

                    for(int i = 0; i < size; i++){
                        final SceneParams sp = items[i];

                        if(sp != null){
                            final View v = sp.view;

                            if(v instanceof SceneAwareView){
                                ((FastTextView)v).restoreStyle(sp, true);
                            }
                        }
                    }
                    remeasureAndLayout(sceneRoot);
                    applyTargetValues(activeScenes, scene, true);
                    resetTransition(false);
                }else{
                    endTransition(true, false);
                }
                transitioning = false;
            }else{
                if(!sceneRoot.isLaidOut() && sceneRoot.getWidth() < 0 && sceneRoot.getHeight() < 0){
                    return 0;
                }
                // The tree is first laid out at the target values, and each view's target rect is
                // read from that layout.
                if(sceneChanged){
                    final SceneList current = this.currentScenes;

                    remeasureAndLayout(this.sceneRoot);

                    // Capture target rects after the new layout
                    final int size = current.size;
                    final SceneParams[] items = (SceneParams[])current.items;

                    for(int i = 0; i < size; i++){
                        final SceneParams sp = items[i];

                        if(sp != null){
                            final View v = sp.view;
                            final int visibility;
                            final int fromVisibility;

                            // With 0x2000000 set, the target visibility is the captured starting
                            // visibility.
                            if((sp.flags & 0x2000000) != 0){
                                visibility = sp.fromVisibility;
                                sp.startVisibility = visibility;
                                fromVisibility = visibility;
                            }else{
                                visibility = sp.startVisibility;
                                fromVisibility = sp.fromVisibility;
                            }
                            // A view that becomes GONE keeps its start rect as target so it does
                            // not shrink to empty bounds; a view coming from GONE starts at its
                            // target rect. Example: from GONE to VISIBLE at (0,0,100,40) gives
                            // fromRect (0,0,100,40).
                            if(visibility == View.GONE && fromVisibility != View.GONE){
                                sp.toRect.set(sp.fromRect);
                            }else{
                                sp.toRect.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                            }
                            // A view visible at either end is shown for the whole run so its fade
                            // is drawn; the final visibility is set when the transition ends.
                            if(visibility == View.VISIBLE || fromVisibility == View.VISIBLE){
                                v.setVisibility(View.VISIBLE);
                            }
                            if(fromVisibility == View.GONE){
                                sp.fromRect.set(sp.toRect);
                            }
                            final PairHolder secondary = sp.secondary;

                            // A size change, or an overlay StateAnim, clears translation mode so
                            // setRatio moves the view by layout. Same-size views get 0x80000 |
                            // 0x100000: the first step sets the frame once, and later steps only
                            // translate.
                            if(hasOverlay && secondary != null && secondary.secondary != null || sp.toRect.height() != sp.fromRect.height()
                                    || sp.toRect.width() != sp.fromRect.width()){
                                sp.flags &= ~0x80000;
                            }else{
                                sp.flags |= 0x180000; // Same size - animate by translation
                            }
                        }
                    }

                    // Restore the starting layout
                    final int size2 = activeScenes.size;
                    final SceneParams[] items2 = (SceneParams[])activeScenes.items;

                    for(int i = 0; i < size2; i++){
                        final SceneParams sp = items2[i];

                        if(sp != null){
                            final View v = sp.view;
                            final int flags = sp.flags;
                            final boolean measured;

                            // Every ratio mode except 1 re-measures to the start size, and those
                            // views get a normal layout(); mode 1 views get their bounds set
                            // directly.
                            if((flags & 7) != 1){
                                final int width = sp.fromRect.width();
                                final int height = sp.fromRect.height();

                                v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                                measured = true;
                            }else{
                                measured = false;
                            }
                            // Views that start GONE are not positioned, since they are not drawn
                            // at the start.
                            if(sp.fromVisibility != View.GONE){
                                final Rect from = sp.fromRect;

                                layoutView(v, from.left, from.top, from.right, from.bottom, measured);
                            }
                            // The start alpha is put back unless 0x8000000 made alpha jump to its
                            // target during capture.
                            if((flags & 0x20000) != 0 && (flags & 0x8000000) == 0){
                                v.setAlpha(sp.fromAlpha);
                            }
                        }
                    }
                }
                // The transition is now ready for setRatio and animateTransition.
                state = 1;
                transitioning = false;

                final float ratio = this.ratio;

                // Only a same-scene re-entry keeps a non-zero ratio, and reapplying it puts the
                // views back at their earlier progress.
                if(ratio != 0.0F){
                    setRatio(ratio, true, 0, 0.0F);
                }
            }
            return 1;
        }
        return 0;
    }

    // Captures the current (starting) view values and applies the scene values to the views
    public final void captureLayoutParameters(boolean captureState, SceneList list, int count, boolean captureRects, boolean immediate, boolean notifyViews){
        // Every entry up to count must be non-null, as with fixParentLinks.
        final SceneParams[] items = (SceneParams[])list.items;

        for(int i = 0; i < count; i++){
            final SceneParams sp = items[i];
            // Clears the remeasured-once, scale and elevation markers (0x10000, 0x40000, 0x800000)
            // so each capture decides them afresh.
            int flags = sp.flags & ~0x850000;
            final View v = sp.view;
            int visibility = v.getVisibility();
            final int targetVisibility;

            // With 0x2000000 set, the target visibility is whatever the view shows now.
            if((sp.flags & 0x2000000) == 0){
                targetVisibility = sp.startVisibility;
            }else{
                sp.startVisibility = visibility;
                targetVisibility = visibility;
            }

            // Views that are GONE now and stay GONE are dropped unless 0x10000000 keeps them;
            // 0x20000000 drops a GONE view whatever its target. Later loops skip the null entry.
            if(visibility == View.GONE && (targetVisibility == View.GONE && (flags & 0x10000000) == 0 || (flags & 0x20000000) != 0)){
                items[i] = null; // Nothing to animate
            }else{
                final boolean fadeAlpha = (flags & 0x8000000) == 0;

                if(captureRects){
                    sp.fromLayoutParams = v.getLayoutParams();
                    if(visibility != View.GONE){
                        boolean laidOut = true;

                        // A view never laid out, with zero size, counts as GONE when it fades, so
                        // it fades in at its target rect instead of growing from an empty rect.
                        if(!v.isLaidOut() && v.getWidth() == 0 && v.getHeight() == 0){
                            laidOut = false;
                        }
                        if(!laidOut && fadeAlpha){
                            visibility = View.GONE;
                        }else{
                            sp.fromRect.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                            // The current translation is rounded into the start rect so the view
                            // starts where it is drawn. Example: left 10 with translationX 12.6
                            // gives 23.
                            sp.fromRect.offset((int)(v.getTranslationX() + 0.5F), (int)(v.getTranslationY() + 0.5F));
                        }
                    }
                }
                if(notifyViews && v instanceof SceneAwareView){
                    ((FastTextView)v).applyStyle(sp, immediate);
                }
                if(captureState){
                    sp.fromVisibility = visibility;
                    // Fading views start from alpha 0 unless visible. With 0x8000000 the alpha
                    // jumps to its target now and is not interpolated.
                    if(fadeAlpha){
                        if(visibility != View.VISIBLE){
                            sp.fromAlpha = 0.0F;
                        }else{
                            sp.fromAlpha = v.getAlpha();
                        }
                    }else{
                        v.setAlpha(sp.fromAlpha = sp.targetAlpha);
                    }
                    // Alpha is animated only when visibility or alpha differ and at least one end
                    // is VISIBLE. A view going from VISIBLE to INVISIBLE gets a target alpha of 0,
                    // so it fades out.
                    if(visibility == targetVisibility && sp.fromAlpha == sp.targetAlpha || visibility != View.VISIBLE && targetVisibility != View.VISIBLE){
                        flags &= ~0x20000;
                    }else{
                        flags |= 0x20000;
                        if(targetVisibility != View.VISIBLE && (flags & 0x8000000) == 0){
                            sp.targetAlpha = 0.0F;
                        }
                    }
                    // Only the X scale is compared; applied scales always set X and Y together.
                    final float scaleX = v.getScaleX();

                    if(scaleX != sp.targetScale){
                        flags |= 0x40000;
                        sp.fromScale = scaleX;
                    }
                    // Elevation is set to its target now and not interpolated; the old value is
                    // kept so endTransition can restore it on reverse.
                    if((flags & 0x8000) != 0){
                        final float elevation = v.getElevation();
                        final float targetElevation = sp.targetElevation;

                        if(elevation != targetElevation){
                            flags |= 0x800000;
                            sp.fromElevation = elevation;
                            v.setElevation(targetElevation);
                        }
                    }
                    // Only changes to or from GONE are applied here, because they affect the
                    // layout that follows. Changes between VISIBLE and INVISIBLE wait for the end.
                    if(targetVisibility != View.GONE && visibility == View.GONE){
                        v.setVisibility(targetVisibility);
                    }else if(targetVisibility == View.GONE && visibility != View.GONE){
                        v.setVisibility(View.GONE);
                    }
                    // Target layout params are set so the next remeasure produces the target
                    // rects.
                    final ViewGroup.LayoutParams lp = sp.layoutParams;

                    if(lp != null){
                        v.setLayoutParams(lp);
                    }
                    final PairHolder secondary = sp.secondary;

                    // Translations are zeroed unless an overlay StateAnim owns the view's
                    // translation.
                    if(!hasOverlay || secondary == null || secondary.secondary == null){
                        v.setTranslationX(0.0F);
                        v.setTranslationY(0.0F);
                    }
                }
                sp.flags = flags;
            }
        }
    }

    public final SceneList collectSceneParams(int scene, SceneList list, ViewGroup vg){
        // Scene 0 is looked up under the zero-scene tag id.
        final int tag = scene == 0 ? R.id._tag_scene_zero : scene;

        list.clear();
        collectScenes(tag, list, vg);
        // The root's own params are added last, and only when vg is the root view.
        if(vg == vg.getRootView()){
            final Object obj = vg.getTag(tag);

            if(obj != null){
                list.add((SceneParams)obj);
            }
        }
        return list;
    }

    public final void collectStateAnims(SceneList dst, ViewGroup vg, int stateBits){
        final int childCount = vg.getChildCount();

        for(int i = 0; i < childCount; i++){
            final View v = vg.getChildAt(i);
            final Object obj = v.getTag(R.id._tag_stateAnims);

            if(obj != null){
                final StateAnimHolder holder = (StateAnimHolder)obj;

                final StateAnim anim;

                // Prefers the entry whose stateId equals stateBits, otherwise the one whose
                // overlap with stateBits has the highest numeric value. Example: stateBits 0b0110
                // with entries 0b0100 (overlap 4) and 0b0011 (overlap 2) picks 0b0100.
                if(stateBits != 0){
                    StateAnim bestMatch = null;
                    int highestBits = 0;

                    for(int j = 0; j < holder.size; j++){
                        final StateAnim entry = holder.entries[j];
                        final int stateId = entry.stateId;

                        if(stateId == stateBits){
                            bestMatch = entry;
                            break;
                        }else{
                            final int bits = stateId & stateBits;
                            if(bits > highestBits){
                                bestMatch = entry;
                                highestBits = bits;
                            }
                        }
                    }
                    anim = bestMatch;
                }else{
                    // With no state bits, the holder's owner anim is used.
                    anim = holder.owner;
                }

                if(anim != null){
                    dst.add(anim);
                }else{
                    final PairHolder secondary = (PairHolder)v.getTag(R.id._tag_activeSceneAndState); // Collect StateAnim from active secondary

                    if(secondary != null){
                        final StateAnim activeAnim = secondary.secondary;

                        // Falls back to the parentEntry of the view's active StateAnim, but only
                        // when that anim has a non-zero stateId.
                        if(activeAnim != null && activeAnim.stateId != 0){
                            dst.add(activeAnim.parentEntry);
                        }
                    }
                }
            }
            if(v instanceof ViewGroup){
                if(!(v instanceof NoTraverseGroup)){
                    collectStateAnims(dst, (ViewGroup)v, stateBits);
                }else if(!((NoTraverseGroup)v).skipTraversal()){
                    collectStateAnims(dst, (ViewGroup)v, stateBits);
                }
            }
        }
    }

    public final void registerSceneTag(SceneParams params, int scene, int tag){
        // A scene of -1 throws.
        if(scene == -1){
            throw new RuntimeException("Bad/missing SceneParams scene=0");
        }

        if(tag == 0){
            tag = R.id._tag_scene_zero;
        }

        final View v = params.view;

        // A tag of 0 and a scene of 0 both map to the zero-scene tag id. Params are stored under
        // the scene key only when it differs from the tag; scene 0 with tag 0 stores nothing.
        if(scene == 0){
            scene = tag;
        }

        if(tag != scene){ // Sanity
            v.setTag(scene, params);
        }
    }

    public final void remeasureAndLayout(ViewGroup vg){
        // forceLayout makes the measure below run even if nothing was marked dirty.
        vg.forceLayout();
        if(vg == vg.getRootView()){
            final int left = vg.getLeft();
            final int top = vg.getTop();
            final int right = vg.getRight();
            final int bottom = vg.getBottom();

            // The width keeps its current value exactly. The height is either the current height,
            // or at most the display height when useScreenHeight is set; the root is then laid out
            // at 0,0.
            if(useScreenHeight){
                final int heightPixels = vg.getResources().getDisplayMetrics().heightPixels;

                vg.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(heightPixels, View.MeasureSpec.AT_MOST));
            }else{
                vg.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
            }
            vg.layout(0, 0, vg.getMeasuredWidth(), vg.getMeasuredHeight());
        }else if(vg.isLaidOut() || vg.getWidth() != 0 || vg.getHeight() != 0){
            final int left = vg.getLeft();
            final int top = vg.getTop();
            final int right = vg.getRight();
            final int bottom = vg.getBottom();

            vg.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
            vg.layout(left, top, right, bottom);
        }
    }

    // Moves the views to the final (or, if reversed, to the starting) values of the transition
    public final boolean endTransition(boolean force, boolean reverse){
        int state;

        // Without force, an idle helper returns false. With state 2, the snapping is skipped, but
        // resetTransition still runs and true is returned.
        if(!force && (state = this.state) != 1){
            if(state == 0){
                return false;
            }
        }else{
            // State 2 while snapping keeps setRatio from moving the views.
            this.state = 2;
            this.reversing = reverse;

            final SceneList current = this.currentScenes;
            final int size = current.size;
            final SceneParams[] items = (SceneParams[])current.items;
            final boolean completed = !reverse;
            final int sceneId = this.sceneId;
            final int previousSceneId = this.previousSceneId;

            for(int i = 0; i < size; i++){
                final SceneParams sp = items[i];

                if(sp != null){
                    final View v = sp.view;
                    final int flags = sp.flags;

                    // Translation is cleared because the bounds below carry the final position.
                    if((flags & 0x80000) != 0){
                        v.setTranslationX(0.0F);
                        v.setTranslationY(0.0F);
                    }
                    // Reverse puts back the start layout params, rect, alpha, scale and elevation.
                    // Visibility is restored unless an overlay StateAnim is active on a view that
                    // did not start GONE.
                    if(reverse){
                        final ViewGroup.LayoutParams lp = sp.fromLayoutParams;

                        if(lp != null){
                            v.setLayoutParams(lp);
                        }
                        final int width = sp.fromRect.width();
                        final int height = sp.fromRect.height();

                        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

                        final Rect from = sp.fromRect;

                        v.layout(from.left, from.top, from.right, from.bottom);
                        if((flags & 0x20000) != 0){
                            v.setAlpha(getStateAnimAlpha(sp) * sp.fromAlpha);
                            if(sp.fromVisibility == View.GONE || !hasOverlayStateAnim(sp)){
                                v.setVisibility(sp.fromVisibility);
                            }
                        }
                        if((flags & 0x40000) != 0){
                            final float scale = sp.fromScale;

                            v.setScaleX(scale);
                            v.setScaleY(scale);
                        }
                        if((flags & 0x800000) != 0){
                            v.setElevation(sp.fromElevation);
                        }
                    }else{
                        // Forward uses the target rect; the target elevation was already applied
                        // during capture.
                        final int width = sp.toRect.width();
                        final int height = sp.toRect.height();

                        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

                        final Rect to = sp.toRect;

                        v.layout(to.left, to.top, to.right, to.bottom);
                        v.invalidate();
                        if((flags & 0x20000) != 0){
                            v.setAlpha(getStateAnimAlpha(sp) * sp.targetAlpha);
                            // VISIBLE was already set during setup, so only another target
                            // visibility needs applying, and not while an overlay StateAnim is
                            // active.
                            if(sp.startVisibility != View.VISIBLE && (flags & 0x2000000) == 0 && !hasOverlayStateAnim(sp)){
                                v.setVisibility(sp.startVisibility);
                            }
                        }
                        if((flags & 0x40000) != 0){
                            final float scale = sp.targetScale;

                            v.setScaleX(scale);
                            v.setScaleY(scale);
                        }
                    }
                    if(v instanceof SceneAwareView){
                        ((FastTextView)v).restoreStyle(sp, completed);
                    }
                }
            }

            final BehaviorList behaviors = this.behaviors;

            if(behaviors != null){
                final LoadableBehavior[] lbs = (LoadableBehavior[])behaviors.items;
                final int count = behaviors.size;

                for(int i = 0; i < count; i++){
                    final LoadableBehavior behavior = lbs[i];

                    if(behavior != null){
                        // Behaviors learn whether the transition completed or was reversed.
                        behavior.updateForScene(this, completed, sceneId, previousSceneId);
                    }
                }
                behaviors.compact();
            }
        }
        // On reverse, resetTransition also sets sceneId back to previousSceneId.
        resetTransition(reverse);
        return true;
    }

    @Override public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets){
        // While a transition that was not started as a fade is pending, new insets re-enter the
        // current scene at once, which snaps it to its targets.
        if(state != 0 && !lastFadeFlag){
            reenterScene(sceneId);
        }
        return sceneRoot.onApplyWindowInsets(insets);
    }

    @Override public final void onGlobalLayout(){
        if(state != 0){
            // A layout during a transition makes the next draw be skipped, so a frame laid out in
            // between is not shown.
            preDrawSkips = 1;
        }
    }

    @Override public final boolean onPreDraw(){
        final int skips = preDrawSkips;
        // Returning false from onPreDraw cancels that draw.
        if(skips > 0){
            preDrawSkips = skips - 1;
            return false;
        }
        return true;
    }

    @Override public final void onWindowAttached(){
        final ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();

        // Below API 24, calls setDrawDuringWindowsAnimating(true) on the view root by reflection;
        // both methods are cached in Utils, and any failure is only logged.
        if(Build.VERSION.SDK_INT < 24){
            try{
                if(Utils.getViewRootImplMethod == null){
                    (Utils.getViewRootImplMethod = decorView.getClass().getMethod("getViewRootImpl")).setAccessible(true);
                }
                final Object viewRootImpl = Utils.getViewRootImplMethod.invoke(decorView);

                if(viewRootImpl != null){
                    if(Utils.setDrawDuringWindowsAnimatingMethod == null){
                        (Utils.setDrawDuringWindowsAnimatingMethod = viewRootImpl.getClass().getMethod("setDrawDuringWindowsAnimating", boolean.class))
                                .setAccessible(true);
                    }
                    Utils.setDrawDuringWindowsAnimatingMethod.invoke(viewRootImpl, Boolean.TRUE);
                }else{
                    Log.e("Utils", "viewRootImpl==null", new Exception());
                }
            }catch(Throwable e){
                Log.e("Utils", "setDrawDuringWindowsAnimating failed");
            }
        }
    }

    public final void resetTransition(boolean restorePrevious){
        // Returns to idle with ratio 0, and setRatio then has no scene list to use.
        currentScenes = null;
        state = 0;
        ratio = 0.0F;

        final TransitionAnimator animator = this.transitionAnimator;

        // A running animator's listener gets the final direction before the animator is cancelled.
        if(animator != null && animator.isRunning()){
            final SwipeDirectionListener listener = animator.listener;

            if(listener != null){
                listener.onDirectionChanged(sceneId, reversing);
            }
            animator.cancel();
        }
        // On restore, sceneId goes back to previousSceneId and the params are collected again and
        // relinked. The list is cleared at the end, so what remains is the restored id and the
        // holder links.
        if(restorePrevious){
            reversing = false;

            final int scene = sceneId = previousSceneId;
            final SceneList activeScenes = this.activeScenes;

            collectSceneParams(scene, activeScenes, sceneRoot);
            if(hasOverlay){
                linkScenes(activeScenes, activeScenes.size);
            }
        }
        lastFadeFlag = false;
        this.activeScenes.clear();
    }

    public final void applySceneImmediately(int scene, ViewGroup vg, SceneList list){
        // Applies the list without animation: state is 2 while working and is then restored. No
        // rects are captured, views are not notified and behaviors are not updated.
        final int prevState = this.state;

        this.state = 2;

        final int count = list.size;

        // The list must already hold the scene's params, for example from collectSceneParams.
        if(scene != 0 && scene != R.id._tag_scene_zero){
            fixParentLinks(list, count);
        }
        captureLayoutParameters(true, list, count, false, true, false);
        if(hasOverlay){
            linkScenes(list, count);
        }
        remeasureAndLayout(vg);
        applyTargetValues(list, scene, false);
        this.state = prevState;

        final SceneList pending = this.pendingScenes;

        if(pending != null){
            pending.clear();
        }
    }

    @Override public final String toString(){
        final StringBuilder builder = new StringBuilder().append(super.toString()).append(" scene=");
        final Context context = sceneRoot.getContext();
        final int sceneId = this.sceneId;

        // 0 and -1 are printed as labels because they are not resource ids.
        return builder.append(sceneId == 0 ? "<zero scene>"
                : sceneId == -1 ? "<bad -1 scene>" : context.getResources().getResourceName(sceneId)).append(" state=")
                .append(state).append(" ratio=").append(ratio).append(" vg=").append(sceneRoot).toString();
    }

    public final boolean hasOverlayStateAnim(SceneParams params){
        final PairHolder secondary = params.secondary;

        // Unlike getStateAnimAlpha, this also needs hasOverlay to be set.
        if(hasOverlay && secondary != null){
            final StateAnim anim = secondary.secondary;

            if(anim != null && (anim.flags & 0x1000) != 0){
                return true;
            }
        }
        return false;
    }

    // Interpolates all current scene views between their starting and target values.
    // overshootFlags: 1 - allow ratio above 1 by overshoot, 2 - allow ratio below 0 by overshoot
    public final void setRatio(float ratio, boolean force, int overshootFlags, float overshoot){
        // Runs only for a prepared transition (state 1) unless forced.
        if(force || state == 1){
            float r;

            // Overshoot lets the ratio go past the end by at most overshoot. Example: flags 1 and
            // overshoot 0.2 turn a ratio of 1.5 into 1.2 and keep 1.1 as is; without flag 1 any
            // ratio above 1 becomes 1.
            if(overshootFlags != 0){
                if(!(ratio > 1.0F)){
                    if(ratio < 0.0F){
                        if((overshootFlags & 2) == 0){
                            r = 0.0F;
                        }else{
                            r = 0.0F - overshoot;
                            if(!(ratio < r)){
                                r = ratio;
                            }
                        }
                    }else{
                        r = ratio;
                    }
                }else if((overshootFlags & 1) != 0){
                    r = overshoot + 1.0F;
                    if(!(ratio > r)){
                        r = ratio;
                    }
                }else{
                    r = 1.0F;
                }
            }else if(!(ratio > 1.0F)){
                if(ratio < 0.0F){
                    r = 0.0F;
                }else{
                    r = ratio;
                }
            }else{
                r = 1.0F;
            }

            // NaN passes the clamps above because every comparison with it is false, so it is
            // filtered here. Unchanged ratios are skipped unless forced.
            if((force || this.ratio != r) && !Float.isNaN(r)){
                this.ratio = r;

                final SceneList current = this.currentScenes;
                final int size = current.size;
                final SceneParams[] items = (SceneParams[])current.items;

                for(int i = 0; i < size; i++){
                    final SceneParams sp = items[i];

                    if(sp != null){
                        final View v = sp.view;
                        final Rect to = sp.toRect;
                        final Rect from = sp.fromRect;
                        // Each edge is interpolated and rounded on its own. Example: left from 0
                        // to 100 at r 0.25 gives 25.
                        final int left = Math.round((to.left - from.left) * r) + from.left;
                        final int top = from.top + Math.round((to.top - from.top) * r);
                        final int right = from.right + Math.round((to.right - from.right) * r);
                        final int bottom = Math.round((to.bottom - from.bottom) * r) + from.bottom;
                        final int flags = sp.flags;

                        // Alpha moves toward the target times any StateAnim alpha; with 0x8000000
                        // it already jumped during capture.
                        if((flags & 0x20000) != 0 && (flags & 0x8000000) == 0){
                            final float alpha = getStateAnimAlpha(sp) * sp.targetAlpha;
                            final float fromAlpha = sp.fromAlpha;

                            v.setAlpha((alpha - fromAlpha) * r + fromAlpha);
                        }
                        if((flags & 0x40000) != 0){
                            final float fromScale = sp.fromScale;
                            final float scale = (sp.targetScale - fromScale) * r + fromScale;

                            v.setScaleX(scale);
                            v.setScaleY(scale);
                        }

                        final int mode = flags & 7;

                        if(mode == 2){ // Remeasure on every step
                            v.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
                            if((flags & 0x80000) != 0){
                                v.setTranslationX(0.0F);
                                v.setTranslationY(0.0F);
                            }
                            layoutView(v, left, top, right, bottom, true);
                        }else if(mode == 3 && (flags & 0x10000) == 0 && r >= sp.minRatio){ // Remeasure once to the target size after minRatio
                            final int width = to.width();
                            final int height = to.height();

                            v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                            sp.flags = 0x10000 | sp.flags;
                            if((flags & 0x80000) != 0){
                                v.setTranslationX(0.0F);
                                v.setTranslationY(0.0F);
                            }
                            layoutView(v, left, top, right, bottom, true);
                        }else if((flags & 0x80000) != 0){ // Move by translation
                            // The first translation step sets the frame to the interpolated rect
                            // once. Later steps only translate by the gap from that frame.
                            // Example: frame left 20 and interpolated left 35 give translationX
                            // 15.
                            if((flags & 0x100000) != 0){
                                layoutView(v, left, top, right, bottom, false);
                                sp.flags &= ~0x100000;
                            }else{
                                final int dx = left - v.getLeft();
                                final int dy = top - v.getTop();

                                v.setTranslationX(dx);
                                v.setTranslationY(dy);
                            }
                        }else{
                            // The bounds change without a new measure, so the content keeps its
                            // earlier measured size.
                            layoutView(v, left, top, right, bottom, false);
                        }

                        if(v instanceof RatioAwareView){
                            final FastTextView textView = (FastTextView)v;

                            if(textView.pendingStyle != null){
                                // The crossfade stays between 0 and 1 even when the ratio
                                // overshoots.
                                textView.crossfadeProgress = r > 1.0F ? 1.0F : r < 0.0F ? 0.0F : r;
                                if(textView.styleChanged){
                                    textView.invalidate();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Maps up to 4 state ids to bit flags, at most 32 unique states are supported
    public final int collectStateAnimBits(int[] stateIds, boolean exit){
        if(stateIds == null || stateIds.length == 0){
            return 0;
        }
        // Bit indices are handed out in first-seen order and kept for the helper's lifetime.
        // Example: a first call with ids A, B maps A to bit 0 and B to bit 1 and returns 0b11; a
        // later call with B alone returns 0b10.
        SparseIntArray stateAnimStates = this.stateAnimStates;

        if(stateAnimStates == null){
            this.stateAnimStates = stateAnimStates = new SparseIntArray();
        }

        int stateAnimsBits = 0;
        // At most the first four ids are read.
        for(int i = 0, n = stateIds.length; i < n && i < 4; i++){
            final int stateId = stateIds[i];

            if(stateId != 0){
                int bitFlag = stateAnimStates.get(stateId, -1);

                if(bitFlag == -1){
                    bitFlag = stateAnimStates.size();
                    // At 32 distinct ids the scan stops, and the bits gathered so far are still
                    // returned.
                    if(bitFlag >= 32){
                        Log.e("SceneViewGroupHelper", "too many unique stateAnim states (max=32)", new Exception());
                        break;
                    }
                    stateAnimStates.put(stateId, bitFlag);
                }
                stateAnimsBits |= 1 << bitFlag;
            }else{
                // With exit set, a zero id ends the scan; otherwise zeros are skipped.
                if(exit){
                    break;
                }
            }
        }

        return stateAnimsBits;
    }

    @Override public final void onWindowDetached(){
    }

    public final boolean reenterScene(int scene){
        // Immediate, with no fade and no force. Returns false when setSceneNow refuses, for
        // example for the current scene while idle or during a nested call.
        return setSceneNow(scene, true, false, false) == 1;
    }
}
