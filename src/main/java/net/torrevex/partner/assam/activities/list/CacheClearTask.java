/*
 * Wipes locally stored message data. It empties the attachment and media storage directories,
 * deletes each message's stored body, and clears the attachment, recipient, message and group
 * tables. It then flags the database for reload and shows a done toast from the Info activity.
 */
package net.torrevex.partner.assam.activities.list;

import java.io.File;
import java.util.List;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.store.BodyFiles;
import net.torrevex.partner.assam.database.AttachmentMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.util.StorageUtils;

final class CacheClearTask implements Runnable {
    final Info info;

    CacheClearTask(Info info) {
        this.info = info;
    }

    @Override
    public final void run() {
        String path = StorageUtils.getStorageDir("attachment");
        // The existence check skips a directory that was never created, so clearDirectory only
        // gets paths that exist.
        if (new File(path).exists()) {
            Info.clearDirectory(path);
        }
        path = StorageUtils.getStorageDir("Media");
        if (new File(path).exists()) {
            Info.clearDirectory(path);
        }
        // The ids are read before deleteAllMessages runs below; after that no ids would remain to
        // find the body files by.
        List<Integer> list = MessageDatabase.getInstance().getAllMessageIds();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                BodyFiles.deleteBody(list.get(i).intValue());
            }
        }
        AttachmentMapper.getInstance().deleteAll();
        RecipientMapper.getInstance().deleteAll();
        MessageDatabase.getInstance().deleteAllMessages();
        GroupStore.getInstance().deleteAllGroups();
        // The reload flag is set only after every delete above has returned.
        CashewnutActivity.setDbReloadFlag();
        CashewnutApplication.showShortToast(this.info.getApplicationContext(), info.getString(R.string.dialog_done));
    }
}
