/*
 * Creates, once, every bus handler in the app and keeps each one in a static field. The header and
 * group handlers register with EventBus in their constructors, so building this object is what
 * fills the listener list. Handlers constructed earlier are dispatched earlier. The static getters
 * return null until getInstance has run. startSync starts a SyncAllThread with its full flag.
 */
package net.torrevex.partner.assam.callback;

import net.torrevex.partner.assam.contacts.ContactFlagsHandler;
import net.torrevex.partner.assam.contacts.ContactMessageHandler;
import net.torrevex.partner.assam.database.AccountMapper;

/**
 * 消息处理
 */
public final class MessageHandlers
{
	public static MessageHandlers instance = null;
	
	// header
	private static HeaderMessageHandler headerHandler = null;
	
	// sync
	private static Listener syncHandler = null;
	
	// cache
	private static CacheHandler cacheHandler = null;
	
	// groups
	private static GroupMessageHandler groupHandler = null;
	
	// message records
	static SyncTracker messageHandler = null;
	
	// welcome config
	private static WelcomeHandler welcomeHandler = null;
	
	// max retries
	public static int maxRetries = 10;

	public static ContactFlagsHandler contacts = null;
	
	private static ContactMessageHandler contactsHandler = null;

	/**
	 * Stays "" if the account cannot be read. The failure is printed rather than thrown.
	 */
	String currentUserId = "";

	private MessageHandlers() {
		// Construction order sets the order of registration, so the header handler is called
		// before the group handler for each message.
		headerHandler = new HeaderMessageHandler();
		syncHandler = new Listener();
		cacheHandler = new CacheHandler();
		messageHandler = new SyncTracker();
		welcomeHandler = new WelcomeHandler();
		groupHandler = new GroupMessageHandler();
		contactsHandler = new ContactMessageHandler();
		contacts = new ContactFlagsHandler();
		try {
			currentUserId = AccountMapper.getInstance().getAccount().cashewnutId;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static MessageHandlers getInstance() {
		if (instance == null) {
			instance = new MessageHandlers();
		}
		return instance;
	}
	
	public static ContactFlagsHandler getContacts() {
		return contacts;
	}

	public static CacheHandler getCacheHandler() {
		return cacheHandler;
	}
	
	public static WelcomeHandler getWelcomeHandler() {
		return welcomeHandler;
	}
	
	public final void startSync(boolean full) {
		SyncAllThread sync = new SyncAllThread(this, full);
		sync.start();
	}

}
