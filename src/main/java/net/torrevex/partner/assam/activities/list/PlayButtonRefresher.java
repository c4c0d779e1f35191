/*
 * Rebinds a conversation row's attachment view, then sets the play button's icon and visibility
 * from the attachment's content type. The type comes from the attachment or, when blank, from its
 * file name. If no existing file is found, it checks a stored copy path and a media path, both
 * built from the message's local id and the file name. Otherwise it shows the button with the
 * video or audio icon. Errors are only logged.
 */
package net.torrevex.partner.assam.activities.list;

import android.view.View;
import android.widget.ImageButton;

import java.io.File;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.attachments.AttachmentTypes;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.StorageUtils;

final class PlayButtonRefresher implements Runnable {
    final ConversationViewActivity.ConversationAdapter adapter;
    final Message message;
    final View view;
    final Attachment fileAttachment;
    final ImageButton playButton;

    PlayButtonRefresher(ConversationViewActivity.ConversationAdapter adapter, Message message, View view, Attachment attachment, ImageButton imageButton) {
        this.adapter = adapter;
        this.message = message;
        this.view = view;
        this.fileAttachment = attachment;
        this.playButton = imageButton;
    }

    @Override
    public final void run() {
        boolean thirdAttempt = false;
        ConversationViewActivity.bindAttachmentView(this.adapter.activity, this.message, this.view);
        Message message = this.message;
        Attachment attachment = this.fileAttachment;
        ImageButton imageButton = this.playButton;
        try {
            String fileName = attachment.name;
            String contentType = attachment.type;
            // A null or blank type falls back to a lookup from the file name, so a missing type
            // still selects an icon.
            if (contentType == null || contentType.trim().equals("")) {
                contentType = AttachmentTypes.getMimeType(fileName);
            }
            if (ImageGalleryActivity.findExistingFile(message, attachment) == null) {
                // For local id 12 and file clip.mp4, the stored copy is the attachment directory
                // plus 12_0.txt, and the media name is 12_0_clip.mp4.
                String storedCopyPath = StorageUtils.ensureDirectory("attachment") + message.localId + "_0.txt";
                String mediaFileName = message.localId + "_0_" + fileName;
                StorageUtils.moveAttachmentToMedia(mediaFileName);
                // The media folder differs for a message whose restricted value is exactly 3. Any other
                // count uses the default folder.
                if (message.restricted == 3) {
                    thirdAttempt = true;
                }
                String mediaPath = StorageUtils.getMediaPath(thirdAttempt) + mediaFileName;
                File file = new File(storedCopyPath);
                File mediaFile = new File(mediaPath);
                // When either copy exists, the button is hidden first. A type that is neither
                // video nor audio returns here and leaves it hidden, skipping the check below.
                if (file.exists() || mediaFile.exists()) {
                    imageButton.setVisibility(View.GONE);
                    if (AttachmentTypes.isVideo(contentType)) {
                        // Only the icon changes here; the check after this block sets visibility
                        // again.
                        imageButton.setImageResource(R.drawable.play1);
                    } else {
                        if (!AttachmentTypes.isAudio(contentType)) {
                            return;
                        }
                        imageButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    }
                }
                // This runs whether or not a local copy was found, so the button ends up visible
                // for a video or audio attachment and hidden otherwise.
                if (AttachmentTypes.isVideo(contentType) || AttachmentTypes.isAudio(contentType)) {
                    imageButton.setVisibility(View.VISIBLE);
                } else {
                    imageButton.setVisibility(View.GONE);
                }
            } else {
                // Hiding first keeps the button hidden for other types. If a type matched both
                // checks, video would take precedence over audio.
                imageButton.setVisibility(View.GONE);
                if (AttachmentTypes.isVideo(contentType)) {
                    imageButton.setImageResource(R.drawable.play1);
                    imageButton.setVisibility(View.VISIBLE);
                } else if (AttachmentTypes.isAudio(contentType)) {
                    imageButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    imageButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception exception) {
            DebugLog.log(ConversationViewActivity.LOG_TAG + exception.getMessage());
        }
    }
}
