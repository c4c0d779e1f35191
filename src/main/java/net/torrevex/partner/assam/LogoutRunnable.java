/*
 * Logout routine: empties the attachment and media folders, deletes each stored message body, then
 * clears the attachment, recipient, message, group, contact, contact-message, user-data and
 * account tables. Afterwards it blanks the last sync time and the connection token, closes the
 * AMQP connection, cancels notifications, posts a LOGOUT event and restarts at LauncherActivity in
 * a cleared task before finishing the activity.
 */
package net.torrevex.partner.assam;

import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.AttachmentMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.database.UserDataStore;
import net.torrevex.partner.assam.preferences.PreferencesManager;
import net.torrevex.partner.assam.store.BodyFiles;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.StorageUtils;

final class LogoutRunnable implements Runnable {
	final CashewnutActivity activity;

	LogoutRunnable(CashewnutActivity activity) { this.activity = activity; }

	@Override
	public final void run() {
		String dir = StorageUtils.ensureDirectory("attachment");
		File f = new File(dir);
		// Folders are cleared only when they exist on disk.
		if (f.exists()) {
			CashewnutActivity.clearDirectory(dir);
		}
		dir = StorageUtils.ensureDirectory("Media");
		f = new File(dir);
		if (f.exists()) {
			CashewnutActivity.clearDirectory(dir);
		}
		// Bodies are deleted by message id before deleteAllMessages empties the message table
		// below, because the ids are read from that table.
		List<Integer> messageList = MessageDatabase.getInstance().getAllMessageIds();
		if (messageList.size() > 0) {
			for (int i = 0; i < messageList.size(); i++) {
				BodyFiles.deleteBody(messageList.get(i));			
			}
		}
		AttachmentMapper.getInstance().deleteAll();
		RecipientMapper.getInstance().deleteAll();
		MessageDatabase.getInstance().deleteAllMessages();
		GroupStore.getInstance().deleteAllGroups();
		ContactMapper.getInstance().deleteAll();
		ContactMessageDb.getInstance();
		ContactMessageDb.deleteAllMessages();
		UserDataStore.getInstance().database.delete("torrevex_user_data", null, null);
		AccountMapper.getInstance().database.delete("accounts", null, null);
		PreferencesManager pref = PreferencesManager.getInstance(CashewnutApplication.application);
		SharedPreferences.Editor e = pref.store.edit();
		e.putString("lastMessageSyncTime", "");
		e.commit();
		AmqpConnection.setToken("");
		AmqpConnection.getInstance().close();
		CashewnutApplication.cancelNotifications();
		// The event's argument array holds this runnable as its only element.
		EventBus.getInstance().post(EventBus.LOGOUT, new Object[]{this});

		Intent launchFirst = new Intent(CashewnutApplication.application, LauncherActivity.class);
		// CLEAR_TASK with NEW_TASK drops every activity of the old task; the calling activity is
		// finished as well.
		launchFirst.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchFirst.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		launchFirst.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(launchFirst);
		activity.finish();				
	}
}
