package com.lanvobex.widget;

import app.ui.NoopStateBus;
import app.ui.StateBusProvider;

import android.content.Context;

import com.lanvobex.utils.Utils;

/**
 * Used to establish a 'promise':
 * 1. i'll call this {@link #getStateMsgBus()} and we will expect you to post your msg there about any given state change,
 * o.e. via {@link MsgBus#dispatch(Object, int, int, int, Object)}
 * 2. i'll call {@link #getIntState(int)}, {@link #getStringState(int)}, etc. to obtain such state
 *
 * Any implementer must commit that they have an easy, cheap and fast way of getting said 'state' upon request
 * and dispatch 'state change' messages to {@link #getStateMsgBus()} upon said change.
 */
public interface StateBus {
	/**
	 * Shared no-op state bus, compared by identity in the helpers below.
	 */
	public static final NoopStateBus NOOP = new NoopStateBus();

	/**
	 * The @{@link MsgBus} that is used to dispatch 'state change' messages
	 */
	public MsgBus getStateMsgBus();

	public boolean getBooleanState(int id);

	public int getIntState(int id);

	public long getLongState(int id);

	public float getFloatState(int id);

	public String getStringState(int id);

	public Object getObjectState(int id);

	/**
	 * May differ to id accepted taken by {@link #getIntState(int)} etc., only here to differentiate them.
	 */
	public int getStateBusId();

	public static final class Helper {
		/**
		 * @return null if none found
		 */
		public static StateBus fromContext(Context context, int busId) {
			StateBusProvider stateBusProvider = Utils.findContextOfType(context, StateBusProvider.class);
			// A NOOP provider is treated like no provider, so the result is null, not
			// StateBus.NOOP.
			if(stateBusProvider == null || stateBusProvider == StateBusProvider.NOOP) {
				return null;
			}

			return stateBusProvider.getStateBus(busId);
		}

		/**
		 * @return NoopStateBus if none found
		 */
		public static StateBus fromContextOrNoop(Context context, int busId) {
			StateBusProvider stateBusProvider = Utils.findContextOfType(context, StateBusProvider.class);
			if(stateBusProvider == null || stateBusProvider == StateBusProvider.NOOP) {
				return NOOP;
			}

			// The provider's result is returned unchecked, so it may still be null or NOOP if the
			// provider has nothing for busId.
			return stateBusProvider.getStateBus(busId);
		}

		/**
		 * @throws AssertionError if none found
		 */
		public static StateBus fromContextOrThrow(Context context, int busId) {
			StateBus bus = fromContext(context, busId);

			// Catches both a missing provider and a provider that hands back the NOOP bus.
			if(bus == null || bus == StateBus.NOOP) {
				throw new AssertionError(context);
			}

			return bus;
		}

		/**
		 * This is Main-Th only version of fromContext(Context, int busId)
		 * @return null if not found
		 */
		public static StateBus fromContextMainTh(Context context, int busId) {
			StateBusProvider stateBusProvider = Utils.findContextOfType(context, StateBusProvider.class);
			if(stateBusProvider == null || stateBusProvider == StateBusProvider.NOOP) {
				return null;
			}

			// Main-thread variants go through getStateBusProvider() instead of the provider found
			// in the context chain.
			return stateBusProvider.getStateBusProvider().getStateBus(busId);
		}

		/**
		 * This is Main-Th only version of fromContextOrNoop(Context, int busId)
		 * @return NoopStateBus if none found
		 */
		public static StateBus fromContextMainThOrNoop(Context context, int busId) {
			StateBusProvider stateBusProvider = Utils.findContextOfType(context, StateBusProvider.class);
			if(stateBusProvider == null || stateBusProvider == StateBusProvider.NOOP) {
				return NOOP;
			}

			return stateBusProvider.getStateBusProvider().getStateBus(busId);
		}

		/**
		 * This is Main-Th only version of fromContextOrThrow(Context, int busId)
		 *
		 * @throws AssertionError if none found
		 */
		public static StateBus fromContextMainThOrThrow(Context context, int busId) {
			StateBus bus = fromContextMainTh(context, busId);

			if(bus == null || bus == StateBus.NOOP) {
				// The busId is logged both as hex and as a resource name, so the failing id can be
				// read from the log.
				throw new AssertionError("bus=" + bus + " busId=0x" + Integer.toHexString(busId) + " " + Utils
						.getResourceName(context.getResources(), busId) + " context=" + context);
			}

			return bus;
		}

	}

}
