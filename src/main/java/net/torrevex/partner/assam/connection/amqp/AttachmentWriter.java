/*
 * Uploads the file of each pending attachment and then sends the message that refers to it. run
 * drains the inherited responseListeners vector from its head. It uploads uploadPath with
 * correlationId as the progress id, appends the returned file name and UploadJson's closing text
 * to the body, and passes the attachment to AmqpChannelManager.send. An attachment whose upload
 * returns null is dropped without being sent.
 */
package net.torrevex.partner.assam.connection.amqp;

import java.io.File;

import org.json.JSONObject;

import net.torrevex.partner.assam.attachment.UploadJson;
import net.torrevex.partner.assam.connection.Attachment;
import net.torrevex.partner.assam.util.DebugLog;

final class AttachmentWriter extends AmqpSenderClient implements Runnable {

    private static String TAG = "ClientAttachmentWriter";

    String path;

    Thread thread;

    public AttachmentWriter(String p) {
        this.path = p;
    }

    /**
     * Being static and synchronized, it locks on the class, so only one upload at a time runs
     * across all writers. It returns null for a null or empty path, a missing file, an empty
     * response, a reply without uploaded_file_name, or any exception.
     */
    private synchronized static String uploadFile(String path, String to) {
        String text = null;

        try {
            if (path == null || path.equals(""))
                return null;

            File file = new File(path);

            if (file.exists()) {
                FileUploader uploader = new FileUploader();
                String json = uploader.upload(path, to);

                if (json != null && !json.toString().equals("")) {
                    JSONObject userObject = new JSONObject(json);

                    // A non-string value makes the cast throw, which the catch turns into a null
                    // result.
                    if (userObject.has("uploaded_file_name"))
                        text = (String) userObject.get("uploaded_file_name");
                }
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }

        return text;
    }

    @Override
    public final void run() {

        try {
            while (responseListeners.size() > 0) {
                Attachment attachment = responseListeners.elementAt(0);

                String progressId = attachment.correlationId;
                String uploadedFile = uploadFile(attachment.uploadPath, progressId);

                if (uploadedFile != null) {
                    attachment.body += uploadedFile + UploadJson.closeBody();

                    AmqpChannelManager manager = AmqpChannelManager.getInstance();
                    manager.send(attachment);
                }

                // The size check keeps removal from failing if the vector was emptied while the
                // upload ran.
                if (responseListeners.size() > 0)
                    responseListeners.removeElementAt(0);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
    }
}
