/*
 * Wipes locally cached data. Files under the attachment and Media storage directories are cleared,
 * the body file of every stored message is deleted, and then the attachment, recipient, message,
 * group, contact and contact-message tables are emptied. Finally the stored lastMessageSyncTime is
 * blanked, a done toast is shown, and EVENT_INITIAL_SYNC is posted with this runnable as its
 * argument.
 */
package net.torrevex.partner.assam.activities;

import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.store.BodyFiles;
import net.torrevex.partner.assam.database.AttachmentMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.preferences.PreferencesManager;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.StorageUtils;

final class ClearCacheRunnable implements Runnable {
	final MainSettingsActivity activity;
	ClearCacheRunnable(MainSettingsActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		String dirName = StorageUtils.getStorageDir("attachment");
		File dir = new File(dirName);
		// Each directory is cleared only when it exists, so a missing folder is skipped without
		// error.
		if (dir.exists()) {
			MainSettingsActivity.clearDirectory(dirName);
		}
		dirName = StorageUtils.getStorageDir("Media");
		dir = new File(dirName);
		if (dir.exists()) {
			MainSettingsActivity.clearDirectory(dirName);
		}
		MessageDatabase messageDatabase = MessageDatabase.getInstance();
		// Message ids must be read before deleteAllMessages below; after that call no ids would
		// remain to locate the body files.
		List<Integer> uniqueIds = messageDatabase.getAllMessageIds();
		if (uniqueIds.size() > 0) {
			for (int i=0; i < uniqueIds.size(); i++) {
				BodyFiles.deleteBody(uniqueIds.get(i));
			}
		}
		AttachmentMapper.getInstance().deleteAll();
		RecipientMapper.getInstance().deleteAll();
		MessageDatabase.getInstance().deleteAllMessages();
		GroupStore.getInstance().deleteAllGroups();
		ContactMapper.getInstance().deleteAll();
		ContactMessageDb.getInstance().deleteAllMessages();
		SharedPreferences.Editor editor = PreferencesManager.getInstance(CashewnutApplication.application).store.edit();
		editor.putString("lastMessageSyncTime", "");
		// commit writes synchronously, so the blanked value is stored before the sync event is
		// posted.
		editor.commit();
		CashewnutApplication.showShortToast(activity.getApplicationContext(), activity.getString(R.string.dialog_done));
		EventBus.getInstance().post(EventBus.EVENT_INITIAL_SYNC, new Object[]{this});
	}
}
