package net.torrevex.partner.assam.connection;

/**
 * Holds a message body and the file that goes with it. progress and maxProgress default to 0.
 */
public final class Attachment {

    public String body;
    String sourcePath;

    public String uploadPath;

    public int progress = 0;
    public int maxProgress = 0;
    public String correlationId;

    public Attachment(String body, String sourcePath) {
        this.body = body;
        this.sourcePath = sourcePath;
        // correlationId starts out as the source path. AttachmentWriter uses it as the progress id
        // for the upload.
        correlationId = sourcePath;
    }

    public Attachment(String body, String backupFilePath, String sourcePath) {
        this.body = body;
        this.sourcePath = sourcePath;
        this.uploadPath = backupFilePath;
        correlationId = sourcePath;
    }
}
