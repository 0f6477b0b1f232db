/*
 * HashMap.get returns null both for an absent key and for a stored null. Storing NULL_MARKER
 * records a lookup that is known to have failed, distinct from a key never looked up.
 */
package app.ui;

import java.util.HashMap;

/**
 * String-keyed cache shared by the inflaters (constructors by tag name) and the typeface loader.
 */
public final class ConstructorCache extends HashMap<String, Object> {
	/**
	 * Stands for a missing entry where a stored null must be told apart from an absent key.
	 */
	public static final Object NULL_MARKER = new Object();

	public ConstructorCache(int initialCapacity) {
		super(initialCapacity);
	}
}
