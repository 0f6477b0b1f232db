package com.lanvobex.widget;

import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.KeepImplementations;

import unnamed.Attachable;

/**
 * Interface for custom View behaviors.
 */
@KeepImplementations
public interface Behavior extends Attachable {
	public static final class BehaviorTags {
		/**
		 * Tags tagView with the behavior under tagId, unless tagId is View.NO_ID
		 */
		public static void tagView(@NonNull Behavior behavior, @NonNull View tagView, int tagId) {
			// With View.NO_ID no tag is set, so callers can pass an unset id.
			if (tagId != View.NO_ID) {
				tagView.setTag(tagId, behavior);
			}
		}
	}
}
