/*
 * Maps ids to state buses; NOOP is StateBus.NOOP itself, so the no-op bus also serves as the empty
 * provider.
 */
package app.ui;

import com.lanvobex.widget.StateBus;

/**
 * Hands out the state buses by id.
 */
public interface StateBusProvider {
	/**
	 * Stands for "no provider"; callers compare against it by identity.
	 */
	public static final StateBusProvider NOOP = StateBus.NOOP;

	public StateBus getStateBus(int id);

	/**
	 * The provider for unsynchronized lookups on the main thread.
	 */
	public StateBusProvider getStateBusProvider();
}
