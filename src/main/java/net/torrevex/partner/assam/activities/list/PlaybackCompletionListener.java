/*
 * When the media player finishes a clip, the list is redrawn, the player is reset, and this row's
 * seek bar returns to 0 with the play icon.
 */
package net.torrevex.partner.assam.activities.list;

import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.SeekBar;

import net.torrevex.partner.assam.R;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final ConversationViewActivity.ConversationAdapter holder;
    final SeekBar seekBar;
    final ImageButton playButton;

    PlaybackCompletionListener(ConversationViewActivity.ConversationAdapter conversationAttachmentViewHolder, SeekBar seekBar, ImageButton playButton) {
        this.holder = conversationAttachmentViewHolder;
        this.seekBar = seekBar;
        this.playButton = playButton;
    }

    public final void onCompletion(MediaPlayer arg0) {
        holder.activity.adapter.notifyDataSetChanged();
        // reset returns the MediaPlayer to its idle state, so it needs a new data source before it
        // can play again.
        arg0.reset();
        seekBar.setProgress(0);
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }
}
