/*
 * Mutable upload progress shared between the uploader and UI events: total size, current percent
 * and the last raw percent.
 */
package net.torrevex.partner.assam.connection.amqp;

public final class UploadProgress {

    long totalBytes;
    public int percent;
    public int state = -1;
    public int maxSteps;
    int lastPercent;
}
