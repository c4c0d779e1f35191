/*
 * Deferred reload of the activity's conversations. It runs only when sourceApp differs, ignoring
 * case, from AppConstants.appIdentifier and isConversationOpen reports the static
 * currentConversation as open.
 */
package net.torrevex.partner.assam.activities.list;

import net.torrevex.partner.assam.AppConstants;

final class ConversationReloadRunnable implements Runnable {
    final ConversationViewActivity activity;

    ConversationReloadRunnable(ConversationViewActivity conversationViewActivity) {
        this.activity = conversationViewActivity;
    }

    public final void run() {
        // sourceApp must be non-null here, since equalsIgnoreCase is called on it.
        if (!activity.sourceApp.equalsIgnoreCase(AppConstants.appIdentifier) &&
                ConversationViewActivity.isConversationOpen(ConversationViewActivity.currentConversation)) {
            ConversationViewActivity.reloadConversations(activity);
        }
    }
}
