package com.lanvobex.widget;

import app.ui.BusProvider;

import android.content.Context;
import android.util.Log;

import com.lanvobex.utils.Utils;

/**
 * App messaging system.
 *
 * Messages are posted or dispatched to a bus and delivered to its subscribers.
 * It mimics android.os.Message protocol (msg, arg1, arg2, object).
 * For 'state' based messages consider using {@link StateBus} - with getters instead of messages.
 */
public interface MsgBus {
	/**
	 * Shared no-op bus. Callers compare against it by identity, so a provider returning it counts
	 * as "no bus" in the helpers below.
	 */
	public static final NoopMsgBus NOOP = new NoopMsgBus();

	public void post(int msg, int arg1, int arg2, Object object);

	public void dispatch(Object dispatcher, int msg, int arg1, int arg2, Object object);

	public void subscribe(MsgBusSubscriber handler);

	public void unsubscribe(MsgBusSubscriber handler);

	public static interface MsgBusSubscriber {
		public void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object object);
	}

	public static final class Helper {

		/**
		 * @return null if none found
		 */
		public static MsgBus fromContext(Context context, int busId) {
			BusProvider busProvider = Utils.findContextOfType(context, BusProvider.class);

			if(busProvider != null) {
				return busProvider.getBus(busId);
			}

			return null;
		}

		/**
		 * Will log a err msg and dump stack trace
		 * @return NoopMsgBus if none found
		 */
		public static MsgBus fromContextOrNoop(Context context, int busId) {
			MsgBus bus;

			// A context that is itself a BusProvider is asked directly, which skips the context
			// search.
			if(context instanceof BusProvider) {
				bus = ((BusProvider) context).getBus(busId);
			} else {
				bus = fromContext(context, busId);
			}

			// A provider may return NOOP itself. Both that and null are logged with a stack trace,
			// but the caller always gets a non-null bus.
			if(bus == null || bus == MsgBus.NOOP) {
				Log.e("MsgBus.Helper", "busId=" + busId, new Exception());
			}

			return bus != null? bus : MsgBus.NOOP;
		}

		/**
		 * @throws AssertionError if none found
		 */
		public static MsgBus fromContextOrThrow(Context context, int busId) {
			MsgBus bus;

			if(context instanceof BusProvider) {
				bus = ((BusProvider) context).getBus(busId);
			} else {
				bus = fromContext(context, busId);
			}

			// NOOP counts as missing here, so this never returns a bus that silently drops
			// messages.
			if(bus == null || bus == MsgBus.NOOP) {
				throw new AssertionError("bus=" + bus + " context=" + context);
			}

			return bus;
		}
	}
}
