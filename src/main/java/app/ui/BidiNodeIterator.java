/*
 * Walks list nodes from next up to and including head, in the direction set by the
 * DirectionalNodeIterator subclass. As a NodeListener it moves head and next off a removed node.
 */
package app.ui;

import androidx.annotation.Nullable;

import java.util.Iterator;

public abstract class BidiNodeIterator implements Iterator<ListNode>, NodeListener {
	public BidiNodeIterator(@Nullable final ListNode next, @Nullable final ListNode head) {
		this.head = head;
		this.next = next;
	}

	public ListNode head;
	public ListNode next;

	@Override
	public void onNodeRemoved(final ListNode node) {
		if (head == node && node == next) {
			next = head = null;
		}

		if (head == node) {
			head = ((DirectionalNodeIterator)this).direction == 0 ? head.previous : head.next;
		}

		if (next == node) {
			next = computeNext();
		}
	}

	public final ListNode computeNext() {
		// Once next has reached head, the following step is null, so head is the last node
		// returned.
		return next == head || head == null ? null :
			(((DirectionalNodeIterator)this).direction == 0 ? next.next: next.previous);
	}

	@Override
	public ListNode next() {
		final ListNode current = next;
		next = computeNext();

		return current;
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}
}
