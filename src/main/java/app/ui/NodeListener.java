/*
 * Callback receiving a removed ListNode; the node iterators implement it to stay valid.
 */
package app.ui;

public interface NodeListener {
	void onNodeRemoved(ListNode node);
}
