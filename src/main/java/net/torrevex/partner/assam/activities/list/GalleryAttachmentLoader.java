/*
 * Fills the image gallery with the paths of image and video attachments in the activity's thread.
 * Each message of the thread is checked for a stored "<localId>_0.txt" file in the attachment
 * directory, and every attachment of those messages is loaded into the activity. A path whose file
 * exists and whose type is an image or video is appended to the activity's paths list. The adapter
 * is notified after each addition.
 */
package net.torrevex.partner.assam.activities.list;

import java.io.File;
import java.util.List;
import java.util.Vector;

import net.torrevex.partner.assam.attachments.AttachmentTypes;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.AttachmentFiles;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.util.StorageUtils;

final class GalleryAttachmentLoader implements Runnable {
    final ImageGalleryActivity activity;

    GalleryAttachmentLoader(ImageGalleryActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void run() {
        ImageGalleryActivity ctx = this.activity;
        List<Message> mList = MessageDatabase.getInstance().getMessagesByGroup(ctx.threadId);
        for (int i = 0; i < mList.size(); i++) {
            Message m = mList.get(i);
            // Only messages with more than two body parts are searched for attachments; a
            // bodyPartCount of 2 skips the message without touching the disk.
            if (m.bodyPartCount > 2) {
                // For localId 42 this checks "<attachment dir>42_0.txt"; a missing file skips
                // every attachment of that message.
                String attachmentPath = StorageUtils.getStorageDir("attachment") + m.localId + "_0" + ".txt";
                File file = new File(attachmentPath);
                if (file.exists()) {
                    Vector<Integer> attachments = AttachmentFiles.loadAttachments(m.localId);
                    for (int j = 0; j < attachments.size(); j++) {
                        File attachmentPathFile;
                        // The attachment, and below its mime type, are written into activity
                        // fields, so ThumbnailLoader later reads whatever mimeType was set last
                        // here.
                        ctx.attachment = AttachmentFiles.loadAttachment(attachments.elementAt(j).intValue());
                        String imagePath = ctx.attachment.originalPath;
                        // When no existing file is found, the path falls back to the media
                        // directory as "<localId>_0_<fileName>". The restricted == 3 value chooses
                        // which media path is used.
                        attachmentPathFile = ImageGalleryActivity.findExistingFile(m, ctx.attachment);
                        if (attachmentPathFile == null) {
                            String fileName = ctx.attachment.name;
                            imagePath = StorageUtils.getMediaPath(m.restricted == 3) + (m.localId + "_0_" + fileName);
                            attachmentPathFile = new File(imagePath);
                        }
                        // When findExistingFile returns a file, imagePath is still the
                        // attachment's originalPath, which may be null or empty, so both are
                        // checked along with the file's existence.
                        if (imagePath != null && !imagePath.equals("") && attachmentPathFile != null && attachmentPathFile.exists()) {
                            ctx.mimeType = ctx.attachment.type;
                            if (AttachmentTypes.isImage(ctx.mimeType) || AttachmentTypes.isVideo(ctx.mimeType)) {
                                ctx.paths.add(imagePath);
                                ctx.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }
}
