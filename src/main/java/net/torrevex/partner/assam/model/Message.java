/*
 * Serializable message record. setTimestamp stores epoch milliseconds and derives the date and
 * time display strings from StorageUtils.formatDate, so those two fields stay null until it is
 * called.
 */
package net.torrevex.partner.assam.model;

import java.io.Serializable;
import java.util.Date;

import net.torrevex.partner.assam.util.StorageUtils;

/**
 * Serializable message model; most ints default to -1, sendStatus to 0, and folder to "inbox".
 */
public final class Message implements Serializable
{
    public int localId = -1;
    public int kind;
    public Integer bodyPartCount = -1;
    public int serverId = -1;
    public int fromThisDevice = -1;
    public long timestamp;
    public long modified;
    public String senderId = "";
    public int sendStatus = 0;
    public int tries;
    public long expiry = -1;
    public String subject = "";
    public String body = "";
    public String previewText = "";
    public int restricted = -1;
    public int ack = -1;
    public String clientParams = "";
    public int priority = -1;
    public String time;
    public String date;
    private Mailbox mailbox = null;
    private String reference = "";
    private String folder = "inbox";
    public int rank = -1;
    public int expiryMinutes = -1;
    public int scheduleStatus;
    public long scheduleTime;
    
    public String groupId = "";
    public String threadId = "";
    public String version = "";
    
    public String to = "";
        
    /**
     * The no-argument constructor leaves mailbox null; only the Mailbox constructor links a
     * message to its owner.
     */
    public Message(){}
    
    public Message(final Mailbox mailbox)
    {
        this.mailbox = mailbox;
    }

    public final void setTimestamp(final long timestamp)
    {
        this.timestamp = timestamp;
        final Date date = new Date();
        date.setTime(this.timestamp);
        // Split the formatted value into its date and time parts
        final String formatted = StorageUtils.formatDate(date);
        // formatDate must return at least 20 characters, or substring throws
        // StringIndexOutOfBoundsException. date takes indices 0 to 10, index 11 is skipped, and
        // time takes the 8 characters at indices 12 to 19.
        this.date = formatted.substring(0, 11);
        this.time = formatted.substring(12, 20);
    }
}
