/*
 * Sets the play button and seek bar of an audio attachment row to match two things: whether its
 * file is on the device, and whether the shared media player is playing this row. It first asks
 * ImageGalleryActivity.findExistingFile for the file. If none is found, it checks two fallback
 * paths built from the message's localId, and when neither exists it shows the download icon. Any
 * exception is logged and the row is left as it was.
 */
package net.torrevex.partner.assam.activities.list;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.io.File;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.attachments.AttachmentTypes;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.StorageUtils;

final class AttachmentStateRunnable implements Runnable {
    final ConversationViewActivity.ConversationAdapter holder;
    final Attachment attachment;
    final ImageButton playButton;
    final int position;
    final SeekBar seekBar;
    final Message message;

    AttachmentStateRunnable(ConversationViewActivity.ConversationAdapter conversationAttachmentViewHolder, int position, Message message, Attachment attachment, ImageButton playButton, SeekBar seekBar) {
        this.holder = conversationAttachmentViewHolder;
        this.position = position;
        this.message = message;
        this.attachment = attachment;
        this.playButton = playButton;
        this.seekBar = seekBar;
    }

    public final void run() {
        ConversationViewActivity.ConversationAdapter holder = this.holder;
        int position = this.position;
        Message message = this.message;
        Attachment attachment = this.attachment;
        ImageButton playButton = this.playButton;
        SeekBar seekBar = this.seekBar;

        try {
            String location = attachment.name;
            String mimeType = attachment.type;

            if ((mimeType == null) || mimeType.trim().equals("")) {
                AttachmentTypes.getMimeType(location);
            }

            File attachmentFile = ImageGalleryActivity.findExistingFile(message, attachment);

            if (attachmentFile == null) {
                // Both fallback names join localId with "_0". For localId 42 and name clip.amr
                // they are "42_0.txt" in the attachment directory and "42_0_clip.amr" under the
                // media path.
                String filePath = StorageUtils.ensureDirectory("attachment") + String.valueOf(message.localId) + "_0" + ".txt";
                String tempName = String.valueOf(message.localId) + "_0_" + location;
                StorageUtils.moveAttachmentToMedia(tempName);
                // restricted equal to 3 picks a different media location.
                String tempPath = StorageUtils.getMediaPath((message.restricted == 3) ? true : false) + tempName;
                File realFile = new File(filePath);
                File tempFile = new File(tempPath);

                // Either fallback file is enough to treat the attachment as present and make the
                // button visible.
                if (realFile.exists() || tempFile.exists()) {
                    playButton.setVisibility(View.VISIBLE);

                    // The pause icon and live seek bar appear only when the player is playing and
                    // playingPosition equals this row. The max is set to the player's duration
                    // before updateSeekBar, so progress is measured against the track length.
                    // Every other row is reset to progress 0 with the play icon.
                    if (holder.activity.mediaPlayer.isPlaying() && (position == holder.activity.playingPosition)) {
                        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
                        seekBar.setMax(holder.activity.mediaPlayer.getDuration());
                        holder.updateSeekBar(seekBar);
                    } else {
                        seekBar.setProgress(0);
                        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    }
                } else {
                    // With neither file present, the button's visibility is not touched and only
                    // its icon changes to the download image.
                    playButton.setImageResource(R.drawable.attach_download);
                }
            } else {
                // Same playing check as the fallback branch, used when findExistingFile returned a
                // file.
                playButton.setVisibility(View.VISIBLE);

                if (holder.activity.mediaPlayer.isPlaying() && (position == holder.activity.playingPosition)) {
                    playButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    seekBar.setMax(holder.activity.mediaPlayer.getDuration());
                    holder.updateSeekBar(seekBar);
                } else {
                    seekBar.setProgress(0);
                    playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
            }
        } catch (Exception e) {
            DebugLog.log(ConversationViewActivity.logTag + e.getMessage());
        }
    }
}
