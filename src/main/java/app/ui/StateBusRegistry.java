/*
 * Maps nonzero state bus ids to StateBus objects in busesById. register and getBus both hold lock,
 * so lookups and insertions are not interleaved. getBus returns StateBus.NOOP for an unknown id
 * instead of null, so callers can use the result directly.
 */
package app.ui;

import com.lanvobex.widget.StateBus;

public final class StateBusRegistry implements StateAccessor {
    public final IntMap busCache;
    public final IntMap busesById;
    public final BusAccessor accessor;
    public final Object lock;

    public StateBusRegistry() {
        busCache = new IntMap(8);
        busesById = new IntMap(8);
        lock = new Object();
        accessor = new BusAccessor(this);
    }

    public static void putInto(StateBus bus, IntMap stateBusIntMap) {
        int id = bus.getStateBusId();
        // Id 0 is rejected with IllegalArgumentException, so no bus is stored under it.
        if (id == 0) {
            throw new IllegalArgumentException("bad id=" + id + " for state bus=" + bus);
        }
        stateBusIntMap.put(id, bus);
    }

    public final void register(StateBus stateBus) {
        synchronized (lock) {
            putInto(stateBus, busesById);
        }
    }

    @Override
    public final StateAccessor getAccessor() {
        return accessor;
    }

    @Override
    public final StateBus getBus(int id) {
        synchronized (lock) {
            StateBus bus = (StateBus) busesById.get(id);
            if (bus == null) {
                bus = StateBus.NOOP;
            }
            return bus;
        }
    }
}
