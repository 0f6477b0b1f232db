/*
 * A stateless null object: every getter returns a zero, false or null default, and every provider
 * or lookup method returns this instance. Chained lookups through it therefore never produce null
 * and never change state.
 */
package app.ui;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

/**
 * Holds no state and provides only itself, so a holder of StateBus.NOOP needs no null checks.
 */
public final class NoopStateBus implements StateBus, StateBusProvider {

	@Override
	public final MsgBus getStateMsgBus() {
		// Its message bus is MsgBus.NOOP, so sending through it does nothing.
		return MsgBus.NOOP;
	}

	@Override
	public final boolean getBooleanState(int id) {
		return false;
	}

	@Override
	public final int getIntState(int id) {
		return 0;
	}

	@Override
	public final long getLongState(int id) {
		return 0;
	}

	@Override
	public final float getFloatState(int id) {
		return 0;
	}

	@Override
	public final String getStringState(int id) {
		return null;
	}

	@Override
	public final Object getObjectState(int id) {
		return null;
	}

	/**
	 * 0, an id that is never registered.
	 */
	@Override
	public final int getStateBusId() {
		return 0;
	}

	@Override
	public final StateBus getStateBus(int id) {
		// Any id, including unregistered ones, yields this same instance.
		return this;
	}

	@Override
	public final StateBusProvider getStateBusProvider() {
		return this;
	}

	@Override
	public final String toString() {
		return "NoopStateBus";
	}
}
