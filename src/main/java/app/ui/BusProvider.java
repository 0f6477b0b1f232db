/*
 * Maps a bus id to its MsgBus; implementations decide what a missing id returns.
 */
package app.ui;

import com.lanvobex.widget.MsgBus;

/**
 * Hands out the message buses by bus id (R.id.bus_*).
 */
public interface BusProvider {
	public MsgBus getBus(int id);
}
