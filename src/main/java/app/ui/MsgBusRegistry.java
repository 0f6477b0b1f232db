package app.ui;

import com.lanvobex.widget.MsgBus;

/** Creates and keeps one HandlerMsgBus per id. */
public final class MsgBusRegistry implements BusProvider {
	public final Object lock = new Object();

	/** id => MsgBus instance */
	public final IntMap buses = new IntMap(16);

	@Override
	public final MsgBus getBus(final int id) {
		// Lookup and creation share the lock, so concurrent callers for one id get the same bus.
		synchronized (lock) {
			MsgBus bus = (MsgBus)buses.get(id);
			if (bus == null) {
				bus = new HandlerMsgBus(id);
				buses.put(id, bus);
			}
			return bus;
		}
	}
}
