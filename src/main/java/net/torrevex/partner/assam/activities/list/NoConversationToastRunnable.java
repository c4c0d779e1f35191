/*
 * Shows a short toast with the noconversation_found_for_selected_conversation string through the
 * application context. It is wrapped in a Runnable so it can be posted and run later.
 */
package net.torrevex.partner.assam.activities.list;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class NoConversationToastRunnable implements Runnable {
    final ConversationViewActivity activity;

    NoConversationToastRunnable(ConversationViewActivity conversationViewActivity) {
        this.activity = conversationViewActivity;
    }

    public final void run() {
        CashewnutApplication.showShortToast(this.activity.getApplicationContext(), this.activity.getString(R.string.noconversation_found_for_selected_conversation));
    }
}
