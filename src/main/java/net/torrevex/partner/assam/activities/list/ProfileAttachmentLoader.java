/*
 * Collects the paths of image and video attachments in the profile activity's thread into
 * mediaPaths. Each attachment of a qualifying message is loaded into ctx.mediaItem, and its file
 * comes from findCachedFile or, failing that, a name built in the media directory. Paths whose
 * file exists and whose type is image or video are added, and the media adapter is notified after
 * each one.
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

final class ProfileAttachmentLoader implements Runnable {
    final ProfileActivity activity;

    ProfileAttachmentLoader(ProfileActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void run() {
        ProfileActivity ctx = this.activity;
        List<Message> list = MessageDatabase.getInstance().getMessagesByGroup(ctx.threadId);
        for (int i = 0; i < list.size(); i++) {
            Message m = list.get(i);
            // A message with two or fewer body parts is skipped before any file check.
            if (m.bodyPartCount > 2) {
                String attachmentPath = StorageUtils.getStorageDir("attachment") + m.localId + "_0" + ".txt";
                File file = new File(attachmentPath);
                // Only messages with a stored "<localId>_0.txt" in the attachment directory have
                // their attachments loaded.
                if (file.exists()) {
                    Vector<Integer> attachments = AttachmentFiles.loadAttachments(m.localId);
                    for (int j = 0; j < attachments.size(); j++) {
                        File attachmentFile;
                        ctx.mediaItem = AttachmentFiles.loadAttachment(attachments.elementAt(j).intValue());
                        String imagePath = ctx.mediaItem.originalPath;
                        attachmentFile = ProfileActivity.findCachedFile(m, ctx.mediaItem);
                        if (attachmentFile == null) {
                            String fileName = ctx.mediaItem.name;
                            // restricted == 3 picks which directory getMediaPath returns; localId
                            // 42 and name a.jpg give "<dir>42_0_a.jpg".
                            imagePath = StorageUtils.getMediaPath(m.restricted == 3) + (m.localId + "_0_" + fileName);
                            attachmentFile = new File(imagePath);
                        }
                        // When findCachedFile supplies the file, imagePath is still originalPath,
                        // which may be null or empty, so both are checked with the file's
                        // existence.
                        if (imagePath != null && !imagePath.equals("") && attachmentFile != null && attachmentFile.exists()) {
                            // pendingText ends up holding the mime type of the last attachment
                            // that exists.
                            ctx.pendingText = ctx.mediaItem.type;
                            if (AttachmentTypes.isImage(ctx.pendingText) || AttachmentTypes.isVideo(ctx.pendingText)) {
                                ctx.mediaPaths.add(imagePath);
                                ctx.mediaAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }
}
