/*
 * `describeStateIds` turns an id array into a readable list of resource names.
 * `CapturedStateAnimParams` picks its target view like the scene params do. It then reads initial
 * scale, alpha, elevation, scale and ratio only when they are given as floats or dimensions,
 * marking each one found in `flags`. Its four state ids go into the static `stateIds` array.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AnimParams;
import unnamed.ViewFinder;

/**
 * State animation parameters read from XML attributes.
 */
public final class StateAnimParams {

	/**
	 * Filled by each run of the attribute constructor, and that instance's `statesArray` refers to
	 * this same array.
	 */
	@NonNull static final int[] stateIds = new int[4];

	/**
	 * Null prints "null", 0 entries print "0", and ids that fail to resolve print as hex. E.g. an
	 * empty array gives "[]", because "[" alone is not trimmed.
	 */
	public static StringBuilder describeStateIds(Context context, @Nullable int[] stateIds) {
		StringBuilder sb = new StringBuilder();

		if(stateIds == null) {
			sb.append("null");
		} else {
			sb.append("[");
			Resources res = context.getResources();
			for(int i = 0; i < stateIds.length; i++) {
				if(stateIds[i] != 0) {
					try {
						sb.append(res.getResourceEntryName(stateIds[i]));
					} catch(Exception ignored) {
						sb.append("0x").append(Integer.toHexString(stateIds[i]));
					}
				} else {
					sb.append("0");
				}
				sb.append(", ");
			}
			// Drops the trailing ", ", e.g. "[0, " becomes "[0".
			if(sb.length() > 2) {
				sb.setLength(sb.length() - 2);
			}
			sb.append("]");
		}

		return sb;
	}

	public static final class CapturedStateAnimParams implements AnimParams {

		@NonNull public final View view;
		public float fromAlpha;
		public float toAlpha;
		public float fromScale;
		public float toScale;
		public float toRatio;
		public @Nullable int[] statesArray;
		public @Nullable ViewFinder.Interpolator interpolator;
		public float fromElevation;
		public float toElevation;

		public float initialScale;
		public int statesBitset;
		int stateMode;    

		@NonNull public CapturedStateAnimParams self = this;
		public int flags;

		public CapturedStateAnimParams(@NonNull View view) {
			this.view = view;
		}

		public CapturedStateAnimParams(@NonNull View view, int viewIdx, @Nullable AttributeSet attrs) {
			TypedArray array = view.getContext().obtainStyledAttributes(attrs, R.styleable.bc, 0, 0);
			final ViewGroup parent = (ViewGroup)view;
			final int forId;
			final View targetView;
			// The same `forId` rules apply: a resource id selects a descendant, 0 the parent, -1
			// the root, and other integers throw.
			if(array.hasValue(R.styleable.bm)) {
				forId = array.getResourceId(R.styleable.bm, -1);
				if(forId != -1) {
					targetView = ViewFinder.find(parent, forId, -1);
				} else {
					final int action = array.getInteger(R.styleable.bm, Integer.MIN_VALUE);
					if(action == 0) { // parent
						targetView = parent;
					} else if(action == -1) { // root
						targetView = view.getRootView();
					} else {
						throw new InflateException("bad forId value=" + action + " parent=" + view);
					}
				}
			} else {
				forId = -1;
				targetView = ViewFinder.find(parent, -1, viewIdx);
			}
			if(targetView == null) {
				array.recycle();
				throw new InflateException("failed to attach StateAnimParams - no children view above this tag in parent=" + parent + " or bad forId=" +
						(forId != -1 ? view.getResources().getResourceEntryName(forId) : "-1") + " " + (attrs != null? attrs.getPositionDescription() : ""));
			}
			this.view = targetView;

			{
				TypedValue value = array.peekValue(R.styleable.bd);
				// Only float values count. E.g. a dimension value is ignored and `initialScale`
				// stays 1.
				if(value != null && value.type == TypedValue.TYPE_FLOAT) {
					initialScale = value.getFloat();
					flags |= 0x1000; // default initial scale
				} else {
					initialScale = 1;
				}
			}

			{
				TypedValue value = array.peekValue(R.styleable.bn);
				// A single combined alpha sets both ends and both bits (0x2000 | 0x4000 = 0x6000).
				// Only without it are the separate from and to values read.
				if(value != null && value.type == TypedValue.TYPE_FLOAT) {
					toAlpha = fromAlpha = value.getFloat();
					flags |= 0x6000; // default use from and to alpha
				} else {
					value = array.peekValue(R.styleable.bi);
					if(value != null && value.type == TypedValue.TYPE_FLOAT) {
						fromAlpha = value.getFloat();
						flags |= 0x2000; // default use from alpha
					}
					value = array.peekValue(R.styleable.bj);
					if(value != null && value.type == TypedValue.TYPE_FLOAT) {
						toAlpha = value.getFloat();
						flags |= 0x4000; // default use to alpha
					}
				}
			}

			// Presence is tested with `peekValue`, so an explicit 0 still sets the flag.
			if(array.peekValue(R.styleable.bk) != null) {
				fromElevation = array.getDimensionPixelOffset(R.styleable.bk, 0);//TODO set something like -1 default and then detect
				flags |= 0x8000; // default from elevation
			}

			if(array.peekValue(R.styleable.bl) != null) {
				toElevation = array.getDimensionPixelOffset(R.styleable.bl, 0);
				flags |= 0x10000; // default to elevation
			}

			{
				TypedValue value = array.peekValue(R.styleable.bf);
				if(value != null && value.type == TypedValue.TYPE_FLOAT) {
					toScale = value.getFloat();
					flags |= 0x20000; // default use to scale
				}
			}

			{
				TypedValue value = array.peekValue(R.styleable.bg);
				if(value != null && value.type == TypedValue.TYPE_FLOAT) {
					fromScale = value.getFloat();
					flags |= 0x40000; // default use from scale
				}
			}

			{
				TypedValue value = array.peekValue(R.styleable.bh);
				if(value != null && value.type == TypedValue.TYPE_FLOAT) {
					toRatio = value.getFloat();
					flags |= 0x80000;
				}
			}

			// -1 means no mode was given.
			stateMode = array.getInteger(R.styleable.be, -1);

			// Reuses the shared static array, no allocation
			int[] ids = stateIds;
			// Missing state attributes leave 0, which `describeStateIds` prints as "0".
			ids[0] = array.getResourceId(R.styleable.bo, 0);
			ids[1] = array.getResourceId(R.styleable.bp, 0);
			ids[2] = array.getResourceId(R.styleable.bq, 0);
			ids[3] = array.getResourceId(R.styleable.br, 0);

			statesArray = ids;

			array.recycle();
		}

		@Override
		public final String toString() {
			return super.toString() + " view=" + view + " flags=0x" + Integer.toHexString(flags) + " statesBitset=0x" + Integer.toHexString(statesBitset) +
					" " + Integer.toBinaryString(statesBitset) + " statesArray=" + describeStateIds(view.getContext(), statesArray);
		}
	}

}
