package net.torrevex.partner.assam.activities.list;

import org.apache.commons.lang3.StringEscapeUtils;

import net.torrevex.partner.assam.model.Listing;

/**
 * Turns Java escape sequences in the group's name (title) back into literal characters before
 * showing the text.
 */
final class UnescapeTextRunnable implements Runnable {
    final Listing message;

    final ConversationViewActivity activity;

    UnescapeTextRunnable(ConversationViewActivity conversationViewActivity, Listing unclaimedAsset) {
        this.activity = conversationViewActivity;
        this.message = unclaimedAsset;
    }

    public final void run() {
        String i = StringEscapeUtils.unescapeJava(this.message.title);
        activity.descriptionText.setText(i);
    }
}
