/*
 * Gives lock-free, main-thread access to a registry's bus cache, acting both as its own accessor
 * and as its own provider.
 */
package app.ui;

import com.lanvobex.widget.StateBus;

/**
 * The main-thread view of a StateBusRegistry: its buses live in the registry's busCache and are
 * read without the lock.
 */
public final class BusAccessor implements StateAccessor, StateBusProvider {
	public final StateBusRegistry owner;

	public BusAccessor(StateBusRegistry owner) {
		this.owner = owner;
	}

	/** Main thread only. */
	public final void register(StateBus bus) {
		// Writes straight into the shared cache through the registry's static helper without
		// taking the lock, which is why this must run on the main thread.
		StateBusRegistry.putInto(bus, owner.busCache);
	}

	@Override
	public final StateBus getBus(int id) {
		StateBus bus = (StateBus) owner.busCache.get(id);
		// An unregistered id yields StateBus.NOOP, so callers never need a null check.
		return bus != null ? bus : StateBus.NOOP;
	}

	@Override
	public final StateBus getStateBus(int id) {
		return getBus(id);
	}

	@Override
	public final StateAccessor getAccessor() {
		return this;
	}

	@Override
	public final StateBusProvider getStateBusProvider() {
		return this;
	}
}
