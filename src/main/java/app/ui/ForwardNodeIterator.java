/*
 * Iterates an EntryRange from its start node forward. When the current node is removed, current
 * steps back to its predecessor so that next() continues from there.
 */
package app.ui;

import java.util.Iterator;

/**
 * Forward iterator over list nodes which stays valid when the current node is removed.
 */
public final class ForwardNodeIterator implements Iterator<ListNode>, NodeListener {
	public final EntryRange list;

	public boolean first;
	public ListNode current;

	public ForwardNodeIterator(final EntryRange list) {
		this.list = list;
		first = true;
	}

	@Override
	public void onNodeRemoved(final ListNode node) {
		if (node == current) {
			current = current.previous;

			// If the removed node had no predecessor, first is set again so that iteration
			// restarts at list.start.
			first = current == null;
		}
	}

	@Override
	public boolean hasNext() {
		return first ? list.start != null : current != null && current.next != null;
	}

	@Override
	public ListNode next() {
		if (first) {
			first = false;
			current = list.start;
		} else {
			current = current != null ? current.next: null;
		}

		return current;
	}
}
