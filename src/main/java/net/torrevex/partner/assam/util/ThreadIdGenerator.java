package net.torrevex.partner.assam.util;

import java.util.TreeSet;
import java.util.Vector;

/**
 * The thread id (Message.threadId) of a conversation: its participants' ids, sorted and joined by
 * ",". Sender and receivers get the same id for the same set of people, in whatever order
 * and from whichever side they are listed, so incoming messages land in the same thread.
 */
public final class ThreadIdGenerator {

	private ThreadIdGenerator() {
	}

	public static String generate(String self, Vector<String> recipients) {
		TreeSet<String> ids = new TreeSet<String>();
		add(ids, self);
		for (String recipient : recipients) {
			add(ids, recipient);
		}
		StringBuilder threadId = new StringBuilder();
		for (String id : ids) {
			if (threadId.length() > 0) {
				threadId.append(',');
			}
			threadId.append(id);
		}
		return threadId.toString();
	}

	private static void add(TreeSet<String> ids, String id) {
		if (id != null && !id.trim().equals("")) {
			ids.add(id.trim());
		}
	}
}
