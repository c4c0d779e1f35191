package net.torrevex.partner.assam.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.connection.amqp.AmqpChannelManager;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.StorageUtils;

/**
 * Downloads a received attachment (the encrypted copy, exactly as the sender uploaded it) into the
 * attachment directory under tag + ".txt", where AttachmentFiles.saveAttachment decrypts it from.
 */
public final class CacheHandler {

    /**
     * Returns the path of the stored copy, or null when the download fails.
     */
    public final String download(String uploadedFileName, String tag) {
        HttpURLConnection conn = null;
        String path = StorageUtils.ensureDirectory("attachment") + tag + ".txt";
        File target = new File(path);
        File part = new File(path + ".part");
        try {
            String url = AppConstants.apiBaseUrl + "/download/" + URLEncoder.encode(uploadedFileName, "UTF-8")
                    + "?auth_key=" + URLEncoder.encode(AmqpChannelManager.getInstance().getAuthKey(), "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            out.close();
            in.close();
            if (!part.renameTo(target))
                return null;
            return path;
        } catch (Exception e) {
            DebugLog.log("CacheHandler" + e.getMessage());
            part.delete();
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
