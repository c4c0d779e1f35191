package net.torrevex.partner.assam.activities.list;

import java.util.HashSet;
import java.util.Set;

import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;

/**
 * Reads the screen's counts again (unread, messages, groups of this account) and shows them.
 */
final class InfoUiUpdater implements Runnable {
    final Info info;

    InfoUiUpdater(Info info) {
        this.info = info;
    }

    @Override
    public final void run() {
        Info info = this.info;
        info.unreadMessages = MessageDatabase.getInstance().countUnreadForOthers(info.cashewId);
        info.unreadCountView.setText("" + info.unreadMessages);
        info.pushBadgeView.setText("" + info.unreadMessages);
        info.messageCount = MessageDatabase.getInstance().countServerMessages();
        info.messageAllView.setText("" + info.messageCount);
        info.groups = GroupStore.getInstance().getAllGroups();
        Set<String> set = new HashSet<String>();
        if (info.groups != null) {
            for (int i = 0; i < info.groups.size(); i++) {
                String description = info.groups.get(i).groupId;
                if (info.isMemberOfGroup(description.trim())) {
                    set.add(description);
                }
            }
        }
        info.groupCount = set.size();
        info.groupsCountView.setText("" + info.groupCount);
    }
}
