/*
 * Maps bus ids to state buses; getBus never returns null, so callers need no null check.
 */
package app.ui;

import com.lanvobex.widget.StateBus;

/**
 * Looks up registered state buses by id.
 */
public interface StateAccessor {
	public StateAccessor getAccessor();

	/**
	 * Never null: an unknown id gives StateBus.NOOP.
	 */
	public StateBus getBus(int id);
}
