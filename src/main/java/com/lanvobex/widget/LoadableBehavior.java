/*
 * Inflates a layout into `container` while the enclosing scene's id is in `sceneIds`, and removes
 * the views it added once a scene outside that list becomes active. On attach it finds the parent
 * `Scene`, registers as its listener, and then loads or unloads to match the current scene id and
 * `state`. `loadLayout` inflates through `SceneLayoutInflater` with this object as the inflate
 * listener. `onChildViewAdded` tags each new direct child of `container` with `mergedTag` and
 * gathers it into `addedViews`, which `Scene.loadInto` receives before the array is cleared.
 * `removeLoadedViews` removes only tagged children and resets `state` to 0. Scene id lists end at
 * the first -1.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Scene;
import unnamed.SceneLayoutInflater;
import unnamed.UnloadListener;
import unnamed.ViewArray;
import unnamed.ViewUtils;

/**
 * Inflates a layout into its container when one of its scenes is entered and removes the inflated views when another scene is active.
 */
public class LoadableBehavior implements Scene.SceneListener, View.OnAttachStateChangeListener, Behavior, SceneLayoutInflater.InflateListener {

	/**
	 * Listens to the loaded status.
	 */
	public static interface LoadCallback {
	}

	/**
	 * `loadLayout` sets this to 1 and `removeLoadedViews` sets it back to 0; every listener
	 * branches on it to decide between loading and unloading.
	 */
	public int state;  // 0 - unloaded, 1 - loaded. Do not change

	@NonNull
	public ViewGroup container;

	private int viewId;
	@Nullable
	private int[] sceneIds;
	private int layoutId;
	private int insertIndex;

	/**
	 * While this is not -1, a scene change to this id keeps the loaded views. Any other change
	 * resets it to -1, so the exemption applies once.
	 */
	private int directLoadForScene;
	private int loadedSceneId;

	/**
	 * An identity marker: `removeLoadedViews` compares tags with ==, so only children added by
	 * this instance are removed.
	 */
	@NonNull
	private final Object mergedTag = new Object();

	@Nullable
	private LoadCallback loadListener;
	@Nullable
	private UnloadListener unloadListener;

	/**
	 * `onSceneChanged` unloads only while this is 0.
	 */
	private int sceneWaitState;

	/**
	 * When true, scene id 0 is mapped to `_tag_scene_zero` before matching; when false, scene 0 is
	 * skipped on attach.
	 */
	private boolean zeroSceneAllowed;

	@Nullable
	private Scene parentScene;

	/**
	 * Created on first load and refilled by `onChildViewAdded` during each inflation; it is
	 * cleared after `loadInto` so it can be reused.
	 */
	@Nullable
	private ViewArray addedViews;

	/**
	 * Resource names are looked up only when a context exists. `directLoadForScene` values -1 and
	 * 0 are printed as hex instead, e.g. -1 prints as "0xffffffff".
	 */
	@Override
	public String toString() {
		String containerViewId;
		String layoutEntryName;
		String sceneEntryName;

		if(container != null && container.getContext() != null) {
			Resources res = container.getContext().getResources();
			containerViewId = ViewUtils.resourceName(container, viewId);
			layoutEntryName = res.getResourceEntryName(layoutId);
			sceneEntryName = (directLoadForScene != -1 && directLoadForScene != 0)? ViewUtils.resourceName((View)ViewUtils.unwrapView(container), directLoadForScene)
					: "0x" + Integer.toHexString(directLoadForScene);
		} else {
			containerViewId = "0x" + Integer.toHexString(viewId);
			layoutEntryName = "0x" + Integer.toHexString(layoutId);
			sceneEntryName = "0x" + Integer.toHexString(directLoadForScene);
		}

		return super.toString() + " vg=" + container + " mState=" + (state) + " mDirectLoadForScene=" + sceneEntryName + " layoutId=" + layoutEntryName +
				" id=" + containerViewId;
	}

	// region: listeners

	@Override
	public void onViewAttachedToWindow(final View v) {
		int[] sceneIds = this.sceneIds;
		// With no id list there is nothing to match. An already-bound `parentScene` stops a second
		// attach from registering the listener twice.
		if(sceneIds == null || parentScene != null) {
			return;
		}
		Scene scene = Scene.Finder.findScene(v);
		if(scene != null) {
			parentScene = scene;
			scene.addSceneListener(this);
			int sceneId = scene.getSceneId();

			if(sceneId == 0) {
				if(zeroSceneAllowed) {
					sceneId = com.lanvobex.audioplayer.unlock.R.id._tag_scene_zero; // Marks the zero scene
				} else {
					// The zero scene is ignored unless allowed
					return;
				}
			}

			if(state == 0) {
				boolean foundSceneId = false;
				// Scans up to the -1 terminator; e.g. for [A, B, -1, -1] and scene B,
				// `foundSceneId` becomes true.
				for(int id : sceneIds) {
					if(id == -1) {
						break;
					}
					if(id == sceneId) {
						foundSceneId = true;
						break;
					}
				}

				if(foundSceneId) {
					loadLayout(v.getContext(), scene, sceneId, false);
				}
			} else if(state == 1) {
				boolean foundSceneId = false;
				for(int id : sceneIds) {
					if(id == -1) {
						break;
					}
					if(id == sceneId) {
						foundSceneId = true;
						break;
					}
				}

				// The layout is loaded but the current scene is not listed, so the added views are
				// dropped.
				if(!foundSceneId) {
					removeLoadedViews();
				}
			}
		} else {
			throw new AssertionError("parent scene is required");
		}
	}

	@Override
	public void onViewDetachedFromWindow(final View v) {
		Scene scene = parentScene;
		// The listener stays registered when the scene's container is this behavior's own
		// container.
		if(scene != null && scene.getContainer() != container) {
			scene.removeSceneListener(this);
			parentScene = null;
		}
	}

	@Override
	public final void onSceneEntered(@NonNull Scene scene, int newSceneId) {
		// Loads on the first matching id with `nonIntrusive` set to true, so a failed `loadInto`
		// only invalidates the layout.
		if(state == 0 && sceneIds != null) {
			for(int sceneId : sceneIds) {
				if(sceneId == -1) {
					break;
				}

				if(sceneId == newSceneId) {
					Context context = scene.getContainer().getContext();
					loadLayout(context, scene, newSceneId, true);
					return;
				}
			}
		}
	}

	@Override
	public final void onSceneChanged(@NonNull Scene scene, boolean forward, int prevSceneId, int newSceneId) {
		if(state == 1 && sceneWaitState == 0) {
			// Forward changes are judged by the scene being entered and backward changes by the
			// scene being left. E.g. going back from B to A checks B.
			int id = forward? newSceneId : prevSceneId;
			if(directLoadForScene != -1) {
				if(id == directLoadForScene) {
					return;
				}
				directLoadForScene = -1;
			}

			boolean foundSceneId = false;
			int[] sceneIds = this.sceneIds;
			if(sceneIds != null) {
				for(int sceneId : sceneIds) {
					if(sceneId == -1) {
						break;
					}
					// A 0 entry in the list matches every scene, so the views are never unloaded
					// here.
					if(sceneId == 0 || sceneId == id) {
						foundSceneId = true;
						break;
					}
				}
			}

			if(!foundSceneId) {
				removeLoadedViews();
			}
		}
	}

	// endregion: listeners

	private void loadLayout(Context context, @Nullable Scene scene, int sceneId, boolean nonIntrusive) {
		loadedSceneId = sceneId;
		int childCount = container.getChildCount();
		// An index at or beyond the child count becomes -1. E.g. `insertIndex` 5 with 3 children
		// gives -1.
		int insertIndex = this.insertIndex >= childCount? -1 : this.insertIndex;

		ViewArray addedViews = this.addedViews;
		if(addedViews == null) {
			addedViews = this.addedViews = new ViewArray(false, 16, View.class);
		}

		SceneLayoutInflater inflater = (SceneLayoutInflater)ViewUtils.asActivity(context).getLayoutInflater();
		// Inflation calls `onChildViewAdded` for each child, filling `addedViews` before
		// `loadInto` reads it.
		inflater.inflate(layoutId, container, insertIndex, this);

		if(scene != null) {
			int id = scene.getSceneId();
			// The scene's current id is used, not the `sceneId` argument, which may be the
			// zero-scene marker.
			if(!scene.loadInto(container, id, addedViews) && nonIntrusive) {
				ViewUtils.invalidateLayout(container);
			}
		}
		addedViews.clear();
		state = 1;

		LoadCallback listener = loadListener;
		if(listener != null) {
			container.getChildCount();
		}
	}

	@Override
	public final void onChildViewAdded(View child, ViewGroup parent) {
		// Only direct children of `container` are tagged, so nested views are left out of removal.
		if(parent == container) {
			child.setTag(com.lanvobex.audioplayer.unlock.R.id._tag_merged, mergedTag);
			((ViewArray)ViewUtils.unwrapView(addedViews)).add(child); // TODO also remove?
		}
	}

	public final void removeLoadedViews() {
		ViewGroup container = this.container;
		// Walks backwards so each removal does not shift indices that are still to be visited.
		for(int i = container.getChildCount() - 1; i >= 0; i--) {
			View v = container.getChildAt(i);
			if(v.getTag(com.lanvobex.audioplayer.unlock.R.id._tag_merged) == mergedTag) {
				v.setBackgroundColor(Color.RED);
				container.removeViewInLayout(v);
			}
		}
		// State is reset before the unload listener runs; loadedSceneId is cleared only after it
		// returns.
		state = 0;
		UnloadListener listener = this.unloadListener;
		if(listener != null) {
			listener.onUnload();
		}
		loadedSceneId = -1;
	}

}
