/*
 * Inflates a layout resource into its parent group when the parent's scene matches one of up to
 * seven configured scene ids, and removes those views again when the scene stops matching. The
 * attribute constructor reads the ids and registers for attach events. onViewAttachedToWindow then
 * finds the scene, registers this behavior with it and calls loadLayout or removeMergedViews,
 * while updateForScene handles later scene changes. loadLayout walks the views that addMergedView
 * records in mergedViews, collects their scene params and pushes the scene's initial properties
 * and state animations onto them. The state field moves between 0 (not loaded) and STATE_LOADED.
 */
package com.lanvobex.widget.base;

import app.ui.AnimatorBase;
import app.ui.BaseLayoutInflater;
import app.ui.BehaviorList;
import ui.LayoutBehavior;
import app.ui.NoTraverseGroup;
import app.ui.PairHolder;
import app.ui.RootViewSceneHelper;
import app.ui.Scene;
import app.ui.SceneList;
import app.ui.SceneParams;
import app.ui.SceneTextView;
import app.ui.StateAnim;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.unlock.R;
import com.lanvobex.utils.Utils;

public final class LoadableBehavior implements LayoutBehavior, View.OnAttachStateChangeListener {
	/**
	 * The group that receives the inflated views and from which removeMergedViews takes them back
	 * out.
	 */
	public ViewGroup vg;
	/**
	 * Set on first attach and cleared on detach; it is non-null while this behavior sits in the
	 * scene's behaviors list.
	 */
	public Scene scene;

	/**
	 * 0 means nothing is inflated and STATE_LOADED means the layout's views are in vg;
	 * removeMergedViews resets it to 0.
	 */
	public int state = 0;
	/** Loaded (inflated) state */
	static final int STATE_LOADED = 1;

	public final int layoutId;
	public int viewId;
	/**
	 * Child position for inflation; -1 is the default, and -2 from attributes is turned into the
	 * current child count.
	 */
	public int insertIndex = -1;

	/**
	 * Any nonzero value stops updateForScene from removing loaded views.
	 */
	public int paused = 0;

	/**
	 * Created lazily by loadLayout and emptied at the end of each load, so it only holds views
	 * while a load is running.
	 */
	public SceneList mergedViews;

	/**
	 * Scene id for which updateForScene keeps the views loaded; it is reset to -1 once any other
	 * scene is reported.
	 */
	public int directLoadForScene = -1; // ui thread only

	/**
	 * Null when no scene attributes were given; otherwise the ids fill the slots in order and a -1
	 * ends the list.
	 */
	public int[] sceneIds;

	/**
	 * True when a scene slot names R.id._tag_scene_zero, which lets the root scene (id 0) trigger
	 * a load on attach.
	 */
	public boolean matchesRootScene;

	/**
	 * Identity marker put on each merged child; removeMergedViews compares with == so it only
	 * removes views this instance added.
	 */
	public final Object mergedTag = new Object();

	/**
	 * Returns seven slots, one per loadForScene0..6 attribute, all set to -1 so that readers stop
	 * at the first unused slot.
	 */
	public static int[] createSceneIds() {
		final int[] arr = new int[7];
		for(int i = 6; i >= 0; i--) {
			arr[i] = -1;
		}

		return arr;
	}

	/**
	 * Programmatic form: no scene ids are read and no attach listener is added, so loading is left
	 * to the caller through loadLayout.
	 */
	public LoadableBehavior(Context context, final ViewGroup parent, final int loadForScene, final int index) {
		vg = parent;

		insertIndex = index;
		layoutId = loadForScene;
	}

	public LoadableBehavior(final Context context, final AttributeSet attrs, final View parent) {
		final TypedArray a = context.obtainStyledAttributes(attrs, AnimatorBase.LOADABLE_BEHAVIOR_ATTRS);
		int viewId = -1;
		int layoutId = 0;
		boolean matchesRootScene = false;
		int i = 0;
		// Always null at this point; the array is only created when the first scene attribute is
		// found.
		int[] sceneIds = this.sceneIds;

		final int count = a.getIndexCount();
		for(int j = 0; j < count; j++) {
			final int id = a.getIndex(j);

			if(id == 1) { // loadForScene
				layoutId = a.getResourceId(1, 0);
			} else if(id == 0) { // android:id
				viewId = a.getResourceId(0, -1);
			} else if(id == 2) { // insertIndex
				insertIndex = a.getInteger(2, -1);
			} else if(id == 10) { // paused
				paused = a.getInteger(10, 0);
			} else if(id == 3) { // loadForScene0
				if(sceneIds == null) {
					this.sceneIds = sceneIds = createSceneIds();
				}
				sceneIds[i++] = a.getResourceId(3, 0);
				if(sceneIds[i - 1] == R.id._tag_scene_zero) matchesRootScene = true;
			} else if(id == 4) { // loadForScene1
				if(sceneIds == null) {
					this.sceneIds = sceneIds = createSceneIds();
				}
				sceneIds[i++] = a.getResourceId(4, 0);
				if(sceneIds[i - 1] == R.id._tag_scene_zero) matchesRootScene = true;
			} else if(id == 5) { // loadForScene2
				if(sceneIds == null) {
					this.sceneIds = sceneIds = createSceneIds();
				}
				sceneIds[i++] = a.getResourceId(5, 0);
				if(sceneIds[i - 1] == R.id._tag_scene_zero) matchesRootScene = true;
			} else if(id == 6) { // loadForScene3
				if(sceneIds == null) {
					this.sceneIds = sceneIds = createSceneIds();
				}
				sceneIds[i++] = a.getResourceId(6, 0);
				if(sceneIds[i - 1] == R.id._tag_scene_zero) matchesRootScene = true;
			} else if(id == 7) { // loadForScene4
				if(sceneIds == null) {
					this.sceneIds = sceneIds = createSceneIds();
				}
				sceneIds[i++] = a.getResourceId(7, 0);
				if(sceneIds[i - 1] == R.id._tag_scene_zero) matchesRootScene = true;
			} else if(id == 8) { // loadForScene5
				if(sceneIds == null) {
					this.sceneIds = sceneIds = createSceneIds();
				}
				sceneIds[i++] = a.getResourceId(8, 0);
				if(sceneIds[i - 1] == R.id._tag_scene_zero) matchesRootScene = true;
			} else if(id == 9) { // loadForScene6
				if(sceneIds == null) {
					this.sceneIds = sceneIds = createSceneIds();
				}
				sceneIds[i++] = a.getResourceId(9, 0);
				if(sceneIds[i - 1] == R.id._tag_scene_zero) matchesRootScene = true;
			}
		}
		// Writes the -1 terminator after the last filled slot; with all seven attributes set, i is
		// 7 and the array has no room, so no terminator is written.
		if(sceneIds != null && i < sceneIds.length) sceneIds[i] = -1;

		a.recycle();

		// A missing loadForScene attribute leaves layoutId at 0, which is rejected before anything
		// is registered.
		if(layoutId == 0) {
			throw new RuntimeException("loadForScene is required");
		}
		this.layoutId = layoutId;

		if(parent instanceof ViewGroup) {
			vg = (ViewGroup)parent;
		} else {
			throw new RuntimeException("parent is not a view group");
		}

		if(insertIndex == -2) {
			// Append
			insertIndex = vg.getChildCount();
		}

		// Storing this under viewId on the parent lets other code fetch the behavior with
		// parent.getTag(viewId).
		if(viewId != -1) {
			parent.setTag(viewId, this);
		}

		this.viewId = viewId;
		this.matchesRootScene = matchesRootScene;

		// Register onAttachStateChangeListener to load layouts when moved to Activity with scene
		if(sceneIds != null) {
			parent.addOnAttachStateChangeListener(this);
		}
	}

	/**
	 * ui thread
	 */
	public final void loadLayout(final Context context, final Scene scene, final int loadForSceneId) {
		// //////////
		// Load views

		final ViewGroup vg = this.vg;
		final int count = vg.getChildCount();
		// An index past the end becomes -1; for example insertIndex 5 with 3 children passes -1 to
		// inflate.
		final int index = insertIndex >= count ? -1 : insertIndex;
		SceneList mergedViews = this.mergedViews;
		if(mergedViews == null) this.mergedViews = mergedViews = new SceneList(false, 16, View.class);

		final int layoutId = this.layoutId;

		@SuppressWarnings("GuardedBy") final BaseLayoutInflater inflater = ((BaseLayoutInflater)Utils.findActivity(context).getLayoutInflater());
		final XmlResourceParser parser = inflater.getContext().getResources().getLayout(layoutId);
		inflater.inflatingLayoutId = layoutId;
		try {
			// The inflater is given this behavior; the scene pass below only sees the views that
			// addMergedView put into mergedViews.
			inflater.inflate(parser, vg, true, index, this);
		} finally {
			parser.close();
		}

		// ----------

		if(scene != null) {
			// 1. collect scene views in the added layout

			final RootViewSceneHelper ss = (RootViewSceneHelper)scene;
			final int sceneId = ss.sceneId;

			SceneList scenes = ss.collectedScenes;
			if(scenes == null) ss.collectedScenes = scenes = new SceneList(true, 16, SceneParams.class);

			for(int i = 0; i < mergedViews.size; i++) {
				final View v = ((View[])mergedViews.items)[i];
				final Object tag = v.getTag(sceneId);
				if(tag != null) {
					final SceneParams sp = (SceneParams)tag;
					// Scene params with bit 0x1000000 set are not collected.
					if((sp.flags & 0x1000000) == 0) {
						scenes.add(sp);
					}
				}
				// Descends into nested groups, but not into a NoTraverseGroup whose skipTraversal is
				// set.
				if(v instanceof ViewGroup) {
					if(!(v instanceof NoTraverseGroup)) {
						RootViewSceneHelper.collectScenes(sceneId, scenes, (ViewGroup)v);
					} else if(!((NoTraverseGroup)v).skipTraversal()) {
						RootViewSceneHelper.collectScenes(sceneId, scenes, (ViewGroup)v);
					}
				}
			}

			// 2. setup initial props
			for(int i = 0, n = scenes.size; i < n; i++) {
				final SceneParams sp = ((SceneParams[])scenes.items)[i];
				if(sp != null) {
					final View v = sp.view;
					// Each SceneTextView gets applyStyle before the scene values are applied and
					// restoreStyle afterwards, so both loops must cover the same list.
					if(v instanceof SceneTextView) {
						((FastTextView)v).applyStyle(sp, true);
					}
				}
			}
			ss.applySceneImmediately(sceneId, vg, scenes);
			for(int i = 0, n = scenes.size; i < n; i++) {
				final SceneParams sp = ((SceneParams[])scenes.items)[i];
				if(sp != null) {
					final View v = sp.view;
					if(v instanceof SceneTextView) {
						((FastTextView)v).restoreStyle(sp, true);
					}
				}
			}

			// 3. Setup initial stateAnims
			final int[] stateAnimIds = ss.stateAnimIds;
			SceneList pendingScenes = ss.pendingScenes;

			if(pendingScenes == null) ss.pendingScenes = pendingScenes = new SceneList(true, 16, StateAnim.class);
			pendingScenes.clear();
			// Collects the state animations under vg for the bits derived from the scene's
			// stateAnimIds into a freshly cleared pendingScenes.
			ss.collectStateAnims(pendingScenes, vg, ss.collectStateAnimBits(stateAnimIds, true));

			// apply with initialStateAnim
			final int n = pendingScenes.size;
			if(n != 0) {
				final StateAnim[] items = ((StateAnim[])pendingScenes.items);

				for(int j = 0; j < n; j++) {
					final StateAnim stateAnim = items[j];
					if(stateAnim == null) continue;

					final View v = stateAnim.view;
					final int allFlags = stateAnim.flags;
					// all transform property bits
					final int flags = allFlags & 0xff000;

					// When the anim has a separate parent entry, the parent first captures the
					// view's current value for each transform bit that only the child sets. For
					// example, child flags 0x3000 and parent flags 0x1000 give getFlags 0x2000, so
					// only scaleX is read and the parent ends with 0x3000.
					final StateAnim otherStateAnim = stateAnim.parentEntry;
					if(otherStateAnim != stateAnim) {
						final int otherFlags = otherStateAnim.flags & 0xff000;

						final int getFlags = flags & ~otherFlags;

						if((getFlags & 0x1000) != 0) {
							otherStateAnim.alpha = v.getAlpha();
						}
						if((getFlags & 0x2000) != 0) {
							otherStateAnim.scaleX = v.getScaleX();
						}
						if((getFlags & 0x4000) != 0) {
							otherStateAnim.scaleY = v.getScaleY();
						}
						if((getFlags & 0x20000) != 0) {
							otherStateAnim.rotation = v.getRotation();
						}
						if((getFlags & 0x40000) != 0) {
							otherStateAnim.rotationX = v.getRotationX();
						}
						if((getFlags & 0x80000) != 0) {
							otherStateAnim.rotationY = v.getRotationY();
						}
						if((getFlags & 0x8000) != 0) {
							otherStateAnim.translationX = v.getTranslationX();
						}
						if((getFlags & 0x10000) != 0) {
							otherStateAnim.translationY = v.getTranslationY();
						}

						otherStateAnim.flags |= flags;
					}

					// Links the anim to the view's active-scene holder, so the apply pass below can
					// scale its alpha by the scene's alpha.
					final PairHolder activeSceneAndState = (PairHolder)v.getTag(R.id._tag_activeSceneAndState);
					if(activeSceneAndState != null) {
						activeSceneAndState.secondary = stateAnim;
						stateAnim.holder = activeSceneAndState;
					}
				}
			}

			// 4. apply
			pendingScenes = ss.pendingScenes;
			if(pendingScenes == null) throw new AssertionError();

			final int size = pendingScenes.size;
			if(size != 0) {
				final StateAnim[] items = ((StateAnim[])pendingScenes.items);

				for(int j = 0; j < size; j++) {
					final StateAnim stateAnim = items[j];
					if(stateAnim == null) continue;

					final View v = stateAnim.view;
					final int flags = stateAnim.flags;

					float alpha;
					if((flags & 0x1000) != 0) {
						final PairHolder holder = stateAnim.holder;
						// A moving anim multiplies its own alpha by the scene alpha (fromAlpha
						// when reversing, else targetAlpha), so 0.5 and 0.8 give 0.4. A still anim
						// takes the scene alpha outright when a scene entry exists.
						if(stateAnim.direction != 0) {
							alpha = (flags & 0x1000) != 0 ? stateAnim.alpha : 1.0f;
							if(holder != null) {
								final SceneParams activeSp = holder.primary;
								if(activeSp != null) {
									alpha *= ss.reversing ? activeSp.fromAlpha : activeSp.targetAlpha;
								}
							}
						} else if(holder != null) {
							final SceneParams activeSp = holder.primary;
							alpha = (activeSp != null)
									  ? (ss.reversing ? activeSp.fromAlpha : activeSp.targetAlpha) : stateAnim.alpha;
						} else {
							alpha = stateAnim.alpha;
						}
						v.setAlpha(alpha);
					}

					if((flags & 0x2000) != 0) {
						v.setScaleX(stateAnim.scaleX);
					}
					if((flags & 0x4000) != 0) {
						v.setScaleY(stateAnim.scaleY);
					}
					if((flags & 0x20000) != 0) {
						v.setRotation(stateAnim.rotation);
					}
					if((flags & 0x40000) != 0) {
						v.setRotationX(stateAnim.rotationX);
					}
					if((flags & 0x80000) != 0) {
						v.setRotationY(stateAnim.rotationY);
					}
					if((flags & 0x8000) != 0) {
						v.setTranslationX(stateAnim.translationX);
					}
					if((flags & 0x10000) != 0) {
						v.setTranslationY(stateAnim.translationY);
					}

					// Clean-up
					if(stateAnim.direction == 0) {
						stateAnim.flags = 0;
					}
					final PairHolder holder = stateAnim.holder;
					if(stateAnim.direction == 0 && holder != null && holder.secondary == stateAnim) {
						holder.secondary = null;
						stateAnim.holder = null;
					}
				}
			}
			pendingScenes.clear();
		}

		//////////

		mergedViews.clear();

		state = STATE_LOADED;
	}

	/**
	 * ui thread
	 */
	public final void updateForScene(final Scene scene, final boolean completed, final int sceneId, final int previousSceneId) {
		final int state = this.state;

		if(state == STATE_LOADED && paused == 0) {
			// Until the change completes, the previous scene is treated as current.
			final int currentSceneId = completed ? sceneId : previousSceneId;
			final int directLoadId = directLoadForScene;
			if(directLoadId != -1) {
				// If the reported scene is the direct-load scene, the views stay and the marker is
				// kept.
				if(currentSceneId == directLoadId) {
					return;
				}
				directLoadForScene = -1;
			}
			final int[] sceneIds = this.sceneIds;

			boolean validScene = false;
			if(sceneIds != null) {
				for(final int i : sceneIds) {
					if(i == -1) break;
					// A slot holding 0 matches every scene, unlike in onViewAttachedToWindow,
					// which compares ids exactly.
					if(i == 0 || i == currentSceneId) {
						validScene = true;
						break;
					}
				}
			}

			if(!validScene) {
				((RootViewSceneHelper)scene).sceneRoot.getContext();
				removeMergedViews();
			}
		}
	}

	/**
	 * ui thread
	 */
	@Override
	public final void onViewAttachedToWindow(final View v) {
		final int[] sceneIds = this.sceneIds;
		if(sceneIds == null) return;

		// Later attaches return here, so the behavior is registered with the scene only once until
		// a detach clears the scene.
		if(scene != null) return;

		Scene scene = AnimatorBase.findSceneFor(v);
		if(scene == null) throw new AssertionError("parent scene is required");

		this.scene = scene;

		final RootViewSceneHelper ss = (RootViewSceneHelper)scene;
		BehaviorList behaviors = ss.behaviors;
		if(behaviors == null) ss.behaviors = behaviors = new BehaviorList(2, LoadableBehavior.class);
		behaviors.add(this);

		final int loadForSceneId = ss.sceneId;

		final int loadMatchSceneId;
		// The root scene reports id 0, so it is matched through R.id._tag_scene_zero, and only
		// when a slot named that id.
		if(loadForSceneId == 0) {
			if(!matchesRootScene) return;
			loadMatchSceneId = R.id._tag_scene_zero;
		} else {
			loadMatchSceneId = loadForSceneId;
		}

		// When not yet loaded, the layout is inflated on the first exact match. When already
		// loaded, the views are removed if no slot matches.
		if(state == 0) {
			final int n = sceneIds.length;
			for(int i = 0; i < n; i++) {
				int s = sceneIds[i];
				if(s == -1) break;
				if(s == loadMatchSceneId) {
					loadLayout(v.getContext(), scene, loadMatchSceneId);
					break;
				}
			}
		} else if(state == STATE_LOADED) {
			boolean validScene = false;
			for(final int s : sceneIds) {
				if(s == -1) break;
				if(s == loadMatchSceneId) {
					validScene = true;
					break;
				}
			}

			if(!validScene) {
				vg.getContext();
				removeMergedViews();
			}
		}
	}

	/**
	 * ui thread
	 */
	@Override
	public final void onViewDetachedFromWindow(final View v) {
		// The behavior stays registered when vg is itself the scene root; otherwise it leaves the
		// scene's list and clears scene so the next attach looks the scene up again.
		if(scene != null && ((RootViewSceneHelper)scene).sceneRoot != vg) {
			final RootViewSceneHelper ss = (RootViewSceneHelper)scene;
			final BehaviorList behaviors = ss.behaviors;
			if(behaviors != null) behaviors.remove(this);
			scene = null;
		}
	}

	public final void addMergedView(final View v, final ViewGroup parent) {
		// Only views added directly to vg are tagged and recorded; deeper descendants are reached
		// through collectScenes instead.
		if(parent == vg) {
			v.setTag(R.id._tag_merged, mergedTag);
			mergedViews.add(v);
		}
	}

	public final void removeMergedViews() {
		final ViewGroup vg = this.vg;
		// The loop runs from the last child down, so removing a child never shifts the indices
		// still to be visited; removeViewInLayout does not ask for a new layout.
		for(int i = vg.getChildCount(); --i >= 0; ) {
			final View child = vg.getChildAt(i);
			if(child.getTag(R.id._tag_merged) == mergedTag) {
				child.setBackgroundColor(0xffff0000);

				vg.removeViewInLayout(child);
			}
		}

		// Back to 0, so a later attach or load can inflate the layout again.
		state = 0;
	}

	@Override
	public final String toString() {
		// Resource names are used only when vg and its context exist; otherwise values are printed
		// as hex, for example -1 as 0xffffffff.
		final String idName = vg != null && vg.getContext() != null
				? Utils.getResourceName(vg.getResources(), viewId) : "0x" + Integer.toHexString(viewId);
		final String layoutName = vg != null && vg.getContext() != null
				? vg.getContext().getResources().getResourceEntryName(layoutId) : "0x" + Integer.toHexString(layoutId);
		final String directSceneName = vg != null && vg.getContext() != null && directLoadForScene != -1 && directLoadForScene != 0
				? Utils.getResourceName(vg.getResources(), directLoadForScene) : "0x" + Integer.toHexString(directLoadForScene);
		return super.toString() +
				" vg=" + vg +
				" mState=" + state +
				" mDirectLoadForScene=" + directSceneName +
				" layoutId=" + layoutName +
				" id=" + idName
				;
	}
}
