/*
 * Lets the user scrub audio: only progress changes made by the user seek the shared media player
 * and refresh the seek bar.
 */
package net.torrevex.partner.assam.activities.list;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final ConversationViewActivity.ConversationAdapter holder;
    boolean tracking;

    SeekBarListener(ConversationViewActivity.ConversationAdapter conversationAttachmentViewHolder) {
        this.holder = conversationAttachmentViewHolder;
    }

    public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        // Progress set from code arrives with fromUser false and is ignored, so programmatic
        // updates never trigger a seek.
        if (arg2) {
            holder.activity.mediaPlayer.seekTo(arg0.getProgress());
            holder.updateSeekBar(arg0);
        }
    }

    public void onStartTrackingTouch(SeekBar arg0) {
        tracking = true;
    }

    public void onStopTrackingTouch(SeekBar arg0) {
        tracking = false;
    }
}
