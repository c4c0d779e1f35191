/*
 * Deferred call that passes the stored activity and conversation list to the static
 * ConversationViewActivity.updateConversations when run. The raw ArrayList is handed on as is.
 */
package net.torrevex.partner.assam.activities.list;

import java.util.ArrayList;

final class ConversationRefreshRunnable implements Runnable {
    final ConversationViewActivity activity;
    final ArrayList conversations;

    ConversationRefreshRunnable(ConversationViewActivity conversationViewActivity, ArrayList arrayList) {
        this.activity = conversationViewActivity;
        this.conversations = arrayList;
    }

    public final void run() {
        ConversationViewActivity.updateConversations(activity, conversations);
    }
}
