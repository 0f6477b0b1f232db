/*
 * Null-object bus where every call is ignored, so code handed MsgBus.NOOP can post or subscribe
 * without null checks.
 */
package com.lanvobex.widget;

public final class NoopMsgBus implements MsgBus {

	@Override
	public final void post(int msg, int arg1, int arg2, Object object) {
	}

	@Override
	public final void dispatch(Object dispatcher, int msg, int arg1, int arg2, Object object) {
	}

	@Override
	public final void subscribe(MsgBusSubscriber handler) {
	}

	@Override
	public final void unsubscribe(MsgBusSubscriber handler) {
	}

	@Override
	public final String toString() {
		// Gives a readable name when a bus is logged.
		return "NoopMsgBus";
	}

}
