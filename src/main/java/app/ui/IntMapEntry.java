/*
 * A plain mutable pair of an int key and its value, with no checks.
 */
package app.ui;

/**
 * One key and value of an IntMap, as handed out (and reused) by IntMapIterator.
 */
public final class IntMapEntry {
	public int key;
	public Object value;
}
