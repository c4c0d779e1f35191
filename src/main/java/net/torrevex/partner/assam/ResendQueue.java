/*
 * Holds the resend queue as one JSON object in the "resendMessages" preference, keyed by a
 * message's local id with its client parameters as the value. saveMessage rewrites the whole
 * object with the given message added or replaced; removeMessage rewrites it without the message's
 * key. Each call commits its rewrite before returning.
 */
package net.torrevex.partner.assam;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.preferences.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/* Keeps the messages waiting to be resent in the shared preferences
 * and removes them once they are done
 */
public final class ResendQueue {
	private static TreeMap<String, String> cache = new TreeMap<String, String>();
	private static ResendQueue instance;

	private ResendQueue() {
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static ResendQueue getInstance() {
		try {
			if (instance == null) {
				instance = new ResendQueue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}
	
	/**
	 * Only the entry whose key matches the id, ignoring case, is dropped, and only when m's
	 * sendStatus equals its bodyPartCount; otherwise the object is written back unchanged.
	 * Example: key 42 with sendStatus 3 and bodyPartCount 3 removes entry "42", while sendStatus 2
	 * keeps it.
	 */
	public static void removeMessage(int key, Message m) throws JSONException {
		PreferencesManager pref = PreferencesManager.getInstance(CashewnutApplication.application);
		SharedPreferences shared = pref.store;
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String keyToRemove = null;
		Set<String> toRemove = new LinkedHashSet<String>();
		if (shared != null) {
			JSONObject fromShared = new JSONObject();
			// A missing preference falls back to an empty JSON object, so the loop then copies
			// nothing.
			String jsonObject = shared.getString("resendMessages", fromShared.toString());
			fromShared = new JSONObject(jsonObject);
			Iterator<String> iterator = fromShared.keys();
			String k;
			while(iterator.hasNext()) {
				k = iterator.next();
				map.put(k, (String) fromShared.get(k));
				if (k.equalsIgnoreCase(String.valueOf(key))) {
					if(m.sendStatus == m.bodyPartCount) {
						toRemove.add(k);
						keyToRemove = k;
					}
				}
			}
			if (keyToRemove != null) {
				map.remove(keyToRemove);
			}
			JSONObject jo = new JSONObject(map);
			SharedPreferences.Editor e = shared.edit();
			e.putString("resendMessages", jo.toString());
			e.commit();
		}

	}

	@SuppressWarnings("unchecked")
	public static void saveMessage(Message m) throws JSONException {
		PreferencesManager pref = PreferencesManager.getInstance(CashewnutApplication.application);
		SharedPreferences shared = pref.store;
		// A TreeMap writes keys in sorted string order, so "10" comes before "9".
		TreeMap<String, String> map = new TreeMap<String, String>();
		if (shared != null) {
			JSONObject fromShared = new JSONObject();
			String jsonObject = shared.getString("resendMessages", fromShared.toString());
			fromShared = new JSONObject(jsonObject);
			Iterator<String> iterator = fromShared.keys();
			String k;
			while(iterator.hasNext()) {
				k = iterator.next();
				if (m != null) {
					// A finished or ranked message triggers removeMessage on each loop pass; the
					// other queued entries are still copied into the new map.
					if((m.sendStatus == m.bodyPartCount) || (m.rank > 0)) {
						removeMessage(m.localId, m);
					}
					String s = (String) fromShared.get(k);
					if (s == null) s = m.clientParams;
					map.put(k, s);
				}
			}
		}
		SharedPreferences.Editor e = shared.edit();
		// The message's own entry is put after the copy, so it replaces any earlier value for the
		// same id.
		map.put("" + m.localId, m.clientParams);
		org.json.simple.JSONObject j = new org.json.simple.JSONObject(map);
		e.putString("resendMessages", j.toString());
		e.commit();
	}
	
}
