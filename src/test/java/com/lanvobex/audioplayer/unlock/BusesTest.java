/*
 * Checks, from a running activity, that the message and state bus lookups reach the application's
 * buses. Also checks that a subscriber removing itself while a message is being dispatched neither
 * breaks that dispatch nor receives later messages.
 */
package com.lanvobex.audioplayer.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Service;

import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bus lookups from an activity and the subscriber list under change during a dispatch. */
@RunWith(RobolectricTestRunner.class)
public class BusesTest {
	/**
	 * Cast to this app's Application class to reach its bus fields.
	 */
	final Application app = (Application)RuntimeEnvironment.getApplication();

	@Test
	public void busesAreFoundFromAnActivity() {
		final LauncherRedirectorActivity activity = Robolectric.buildActivity(LauncherRedirectorActivity.class).setup().get();
		assertSame(app.guiBus, MsgBus.Helper.fromContext(activity, R.id.bus_gui));
		assertSame(app.appBus, MsgBus.Helper.fromContext(activity, R.id.bus_app));
		// The application itself serves as the state bus for the app id.
		assertSame(app, StateBus.Helper.fromContextOrThrow(activity, R.id.bus_app));
		assertSame(app, StateBus.Helper.fromContextMainThOrThrow(activity, R.id.bus_app));
		// An unknown id gives the no-op bus, which the throwing lookups refuse.
		assertSame(StateBus.NOOP, StateBus.Helper.fromContextMainThOrNoop(activity, R.id.bus_gui));
		try {
			StateBus.Helper.fromContextOrThrow(activity, R.id.bus_gui);
			fail();
		} catch(AssertionError expected) {
		}
		// A type that no context in the chain is ends the search, past the application, with null.
		assertNull(Utils.findContextOfType(activity, Service.class));
	}

	@Test
	public void subscribersMayLeaveDuringADispatch() {
		final MsgBus bus = app.appCmdBus;
		final List<String> got = new ArrayList<>();
		// Unsubscribes from inside its own callback, during the dispatch.
		final MsgBus.MsgBusSubscriber leaving = new MsgBus.MsgBusSubscriber() {
			@Override public void onBusMsg(MsgBus b, int msg, int arg1, int arg2, Object object) {
				got.add("leaving " + arg1);
				b.unsubscribe(this);
			}
		};
		final MsgBus.MsgBusSubscriber staying = (b, msg, arg1, arg2, object) -> got.add("staying " + arg1);
		bus.subscribe(leaving);
		bus.subscribe(staying);
		// Both subscribers get the first message, and the leaving one is gone for the second; the
		// third reaches no one, since staying is its sender and leaving has left.
		bus.dispatch(null, R.id.msg_app_active_activities_change, 1, 0, null);
		bus.dispatch(null, R.id.msg_app_active_activities_change, 2, 0, null);
		// The sender itself is skipped.
		bus.dispatch(staying, R.id.msg_app_active_activities_change, 3, 0, null);
		// The order of the list shows delivery in subscription order.
		assertEquals(List.of("leaving 1", "staying 1", "staying 2"), got);
	}
}
