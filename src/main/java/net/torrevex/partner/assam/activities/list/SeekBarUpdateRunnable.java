/*
 * Deferred call to the adapter's updateSeekBar for one seek bar, so the refresh can be posted and
 * run later.
 */
package net.torrevex.partner.assam.activities.list;

import android.widget.SeekBar;

final class SeekBarUpdateRunnable implements Runnable {
    final ConversationViewActivity.ConversationAdapter holder;
    final SeekBar seekBar;

    SeekBarUpdateRunnable(ConversationViewActivity.ConversationAdapter conversationAttachmentViewHolder, SeekBar seekBar) {
        this.holder = conversationAttachmentViewHolder;
        this.seekBar = seekBar;
    }

    public final void run() {
        holder.updateSeekBar(seekBar);
    }
}
