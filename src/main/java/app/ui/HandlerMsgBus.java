package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;

import com.lanvobex.widget.MsgBus;

/**
 * Message bus bound to the main looper.
 * <p>
 * Does not buffer messages, so make sure subscribers are added before first messages is posted.
 * <p>
 * Semantics:
 * <p>
 * id - bus id
 * <p>
 * msgId - command
 */
public final class HandlerMsgBus
	extends Handler implements MsgBus {
	/**
	 * Captured once; subscribe and unsubscribe compare against it to decide whether they may touch
	 * the subscriber list directly.
	 */
	public static final Thread mainThread = Looper.getMainLooper().getThread();

	/** Modified on the main thread only */
	public BehaviorList subscribers = new BehaviorList(8, MsgBusSubscriber.class);

	public final int id;

	public HandlerMsgBus(final int id) {
		super(Looper.getMainLooper());
		this.id = id;
	}

	@Override
	public final void dispatch(final Object sender, final int msgId, final int arg1, final int arg2, final Object obj1) {
		// Negative ids are reserved for the internal subscribe (-1) and unsubscribe (-2) messages
		// handled in dispatchMessage.
		if (msgId < 0) throw new IllegalArgumentException("msgId=" + msgId + " <0");
		// call subscribers directly & synchronously on the calling thread
		dispatchToSubscribers(sender, msgId, arg1, arg2, obj1);
	}

	public final void dispatchToSubscribers(final Object sender, final int msgId, final int arg1, final int arg2, @Nullable final Object obj1) {
		final BehaviorList subscribers = this.subscribers;
		for (int i = 0, size = subscribers.size; i < size; i++) {
			final MsgBusSubscriber subscriber = (MsgBusSubscriber)subscribers.items[i];
			// The sender is compared by identity, so a subscriber that dispatches never receives
			// its own message.
			if (subscriber != null && sender != subscriber) { // skip if removed or same instance
				subscriber.onBusMsg(this, msgId, arg1, arg2, obj1);
			}
		}
		// Compacting runs only after the loop, so the size read before it stays valid while
		// subscribers are removed during dispatch.
		subscribers.compact();
	}

	@Override public final void dispatchMessage(final Message msg) {
		switch (msg.what) {
			case -2:
				if (msg.obj != null) {
					final MsgBusSubscriber subscriber = (MsgBusSubscriber)msg.obj;
					subscribers.remove(subscriber);
				}
				break;

			case -1:
				if (msg.obj != null) {
					final MsgBusSubscriber subscriber = (MsgBusSubscriber)msg.obj;
					subscribers.add(subscriber);
				}
				break;

			default:
				// Messages from post carry no sender, so no subscriber is skipped.
				dispatchToSubscribers(null, msg.what, msg.arg1, msg.arg2, msg.obj);
		}
	}

	@Override
	public final void post(final int msgId, final int arg1, final int arg2, final Object obj1) {
		if (msgId < 0) throw new IllegalArgumentException("msgId=" + msgId + " <0");

		final Message msg = obtainMessage(msgId, arg1, arg2, obj1);
		msg.setAsynchronous(true); // no VSYNC barrier blocking this
		sendMessage(msg);
	}

	@Override
	public final void subscribe(final MsgBusSubscriber subscriber) {
		// bypasses message queue if we are on the same thread
		if (Thread.currentThread() != mainThread) {
			// -1 matches the subscribe case in dispatchMessage, so the add happens on the main
			// thread.
			final Message msg = obtainMessage(-1, subscriber);
			msg.setAsynchronous(true); // no VSYNC barrier blocking this
			sendMessage(msg);
		} else {
			subscribers.add(subscriber);
		}
	}

	@Override
	public final void unsubscribe(final MsgBusSubscriber subscriber) {
		// bypasses message queue if we are on the same thread
		if (Thread.currentThread() != mainThread) {
			// -2 matches the unsubscribe case in dispatchMessage.
			final Message msg = obtainMessage(-2, subscriber);
			msg.setAsynchronous(true); // no VSYNC barrier blocking this
			msg.sendToTarget();
		} else {
			subscribers.remove(subscriber);
		}
	}

	@Override
	public final String toString() {
		return super.toString() + " id=0x" + Integer.toHexString(id) + " ?";
	}
}
