/*
 * Holds an append-only sequence in an array whose runtime component type is the one given at
 * construction, and growth keeps that type, so a cast of items to that array type stays valid;
 * readers index items directly up to size, and clear lets the same list be refilled.
 */
package app.ui;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Growable list over a typed array: items is created with the component type, so callers cast it
 * to that array type (e.g. SceneParams[]) and loop up to size.
 */
public class SceneList {
	public Object[] items;
	public int size;

	/**
	 * @param nullable true when callers may null out entries of items (loops then skip the null
	 *                 slots); it does not change how the list works
	 */
	public SceneList(boolean nullable, int capacity, Class componentType) {
		items = (Object[])Array.newInstance(componentType, capacity);
	}

	/** Appends, doubling items when it is full. */
	public final void add(Object item) {
		Object[] items = this.items;
		if(size == items.length) {
			// Growth is max(8, 2 × size): a capacity of 0 becomes 8, and 8 becomes 16.
			final Object[] grown = (Object[])Array.newInstance(items.getClass().getComponentType(), Math.max(8, size * 2));
			System.arraycopy(items, 0, grown, 0, size);
			this.items = items = grown;
		}
		items[size++] = item;
	}

	/** Empties the list and drops the references it held. */
	public final void clear() {
		Arrays.fill(items, 0, size, null);
		size = 0;
	}
}
