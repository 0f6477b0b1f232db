/*
 * remove and compact work as a pair: remove only blanks a slot, so indices and size stay stable
 * while the list is being walked. compact then squeezes the list afterwards, for example [a, null,
 * b] with size 3 becomes [a, b, null] with size 2.
 */
package app.ui;

/**
 * A SceneList of listeners that may be removed while the list is walked: remove only nulls the
 * slot, and compact, run after the walk, closes the gaps in order.
 */
public final class BehaviorList extends SceneList {
	public BehaviorList(int capacity, Class componentType) {
		super(true, capacity, componentType);
	}

	/** Nulls the first slot holding item (by identity). */
	public final void remove(Object item) {
		final Object[] items = this.items;
		for(int i = 0; i < size; i++) {
			// The match is by identity, and only the first occurrence is cleared. An item that is
			// not present leaves the list untouched.
			if(items[i] == item) {
				items[i] = null;
				return;
			}
		}
	}

	/** Moves the remaining entries together, keeping their order, and shrinks size. */
	public final void compact() {
		final Object[] items = this.items;
		final int size = this.size;
		int n = 0;
		for(int i = 0; i < size; i++) {
			final Object item = items[i];
			if(item != null) {
				items[n++] = item;
			}
		}
		// Clears the tail so that slots past the new size hold no stale references.
		for(int i = n; i < size; i++) {
			items[i] = null;
		}
		this.size = n;
	}
}
