package net.torrevex.partner.assam.connection;

/**
 * Holds a message body and the file that goes with it. progress and maxProgress default to 0.
 */
public final class Attachment {

    public String content;
    String sourcePath;

    public String filePath;

    public int progress = 0;
    public int maxProgress = 0;
    public String fileName;

    public Attachment(String content, String sourcePath) {
        this.content = content;
        this.sourcePath = sourcePath;
        // fileName starts out as the source path. AttachmentWriter uses it as the progress id for
        // the upload.
        fileName = sourcePath;
    }

    public Attachment(String content, String backupFilePath, String sourcePath) {
        this.content = content;
        this.sourcePath = sourcePath;
        this.filePath = backupFilePath;
        fileName = sourcePath;
    }
}
