package net.torrevex.partner.assam.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screens' event bus: stores, handlers and tasks post an event id with its payload, and the
 * screens registered for that id get it on the UI thread. (Not callback.EventBus, which routes
 * the server's replies.)
 */
public final class EventBus {

	public interface EventListener {
		void onEvent(int event, Object... args);
	}

	// Message events; args[0] is the Message.
	public static final int EVENT_NEW_MESSAGE = 1;
	public static final int EVENT_MESSAGE_SENT = 2;
	public static final int EVENT_MESSAGE_DELIVERED = 3;
	public static final int EVENT_MESSAGE_READ = 4;
	public static final int EVENT_MESSAGE_PENDING = 5;
	public static final int EVENT_MESSAGE_FAILED = 6;
	public static final int EVENT_MESSAGE_RETRY = 7;
	public static final int MESSAGE_DELETED = 8;
	public static final int MESSAGE_INSERTED = 9;
	public static final int MESSAGE_UPDATED = 10;
	/** The local data was cleared and is synced again from scratch; no payload is read. */
	public static final int EVENT_INITIAL_SYNC = 11;

	// Group events; args[0] is the Listing (or a Message whose groupId is the group id).
	public static final int GROUP_UPDATED = 20;
	public static final int GROUP_CREATED = 21;
	public static final int GROUP_STATUS_CHANGED = 22;
	public static final int GROUP_DELETED = 23;
	public static final int GROUP_MEMBERS_CHANGED = 24;
	/** The Groups tab's name for EVENT_INITIAL_SYNC: it empties its list. */
	public static final int GROUPS_CLEARED = EVENT_INITIAL_SYNC;
	/** args[0] is a Boolean. */
	public static final int CONTEXT_MENU_TOGGLED = 26;
	/** A cached picture changed; args[0] is its key (the group or user id). */
	public static final int THUMBNAIL_UPDATED = 27;

	// Contact events.
	/** args[0] is the Contact. */
	public static final int CONTACT_ADDED = 30;
	/** args[0] is the ContactRequest. */
	public static final int CONTACT_CHANGED = 31;
	/** The Contacts tab's name for EVENT_INITIAL_SYNC: it reloads its list. */
	public static final int CONTACTS_RELOADED = EVENT_INITIAL_SYNC;

	// Account, settings and app events.
	/** args[0] is the Intent with the Country, Code and Abbr extras. */
	public static final int COUNTRY_PICKED = 40;
	/** args[0] is the user's (new) name. */
	public static final int PROFILE_UPDATED = 41;
	public static final int LOGOUT = 42;
	/** args[0] is a Boolean: connected or not. */
	public static final int IS_NETWORK_ACTIVE = 44;
	public static final int REFRESH_SUBSCRIPTION = 45;
	public static final int UI_UPDATE = 46;
	public static final int ACTIVITY_UPDATE = 47;
	public static final int BACKGROUND_TASK = 48;
	/** The background job's work is over. */
	public static final int EVENT_FINISH_TASK = 49;

	private static EventBus instance;

	private final Map<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private EventBus() {
	}

	public static synchronized EventBus getInstance() {
		if (instance == null) {
			instance = new EventBus();
		}
		return instance;
	}

	/** A listener registered twice for the same event still gets it once. */
	public synchronized void register(EventListener listener, int event) {
		List<EventListener> list = listeners.get(event);
		if (list == null) {
			list = new ArrayList<EventListener>();
			listeners.put(event, list);
		}
		if (listener != null && !list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void unregister(EventListener listener, int event) {
		List<EventListener> list = listeners.get(event);
		if (list != null) {
			list.remove(listener);
		}
	}

	/** Drops the listener from every event it was registered for. */
	public synchronized void unregister(EventListener listener) {
		for (List<EventListener> list : listeners.values()) {
			list.remove(listener);
		}
	}

	/**
	 * Hands the event to every listener registered for it, on the UI thread: directly when
	 * called there, else through the main looper.
	 */
	public void post(final int event, final Object... args) {
		final List<EventListener> targets;
		synchronized (this) {
			List<EventListener> list = listeners.get(event);
			if (list == null || list.isEmpty()) {
				return;
			}
			targets = new ArrayList<EventListener>(list);
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(targets, event, args);
		} else {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(targets, event, args);
				}
			});
		}
	}

	private static void deliver(List<EventListener> targets, int event, Object[] args) {
		for (EventListener listener : targets) {
			try {
				listener.onEvent(event, args);
			} catch (Exception e) {
				DebugLog.log("EventBus " + event + ": " + e);
			}
		}
	}
}
