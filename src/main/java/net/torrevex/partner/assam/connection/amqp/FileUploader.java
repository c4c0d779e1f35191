package net.torrevex.partner.assam.connection.amqp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.messaging.AttachmentResponseHandler;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Uploads one attachment file as a multipart POST to apiBaseUrl + "/upload" (fields id and
 * auth_key, file part "file") and reports the progress. Returns the reply body, null on failure.
 */
public final class FileUploader {

    static String TAG = "FileUploader";

    public String upload(String path, String progressId) {
        HttpURLConnection conn = null;
        try {
            File file = new File(path);
            UploadProgress progress = new UploadProgress();
            progress.totalBytes = file.length();
            progress.maxSteps = AttachmentResponseHandler.getAttachmentId(progressId);
            ProgressCallback callback = new UploadProgressListener(this, progress);

            String boundary = "----" + UUID.randomUUID().toString();
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"id\"\r\n\r\n" + progressId + "\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"auth_key\"\r\n\r\n"
                    + AmqpChannelManager.getInstance().getAuthKey() + "\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            String tail = "\r\n--" + boundary + "--\r\n";
            byte[] headBytes = head.getBytes("UTF-8");
            byte[] tailBytes = tail.getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(AppConstants.apiBaseUrl + "/upload").openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);

            OutputStream out = conn.getOutputStream();
            out.write(headBytes);
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            long sent = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                sent += n;
                callback.onProgress(sent);
            }
            in.close();
            out.write(tailBytes);
            out.close();

            InputStream reply = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (reply != null) {
                while ((n = reply.read(buffer)) != -1)
                    body.write(buffer, 0, n);
                reply.close();
            }
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? body.toString("UTF-8") : null;
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
