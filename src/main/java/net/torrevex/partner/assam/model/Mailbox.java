/*
 * Holds the shared action, state, result, type and folder constants. Each instance groups one
 * Message, one Folder body and vectors of attachments, recipients and selected ids. The
 * constructor builds every part and hands this to Message and Folder, so both refer back to the
 * mailbox.
 */
package net.torrevex.partner.assam.model;

import java.io.Serializable;
import java.util.Vector;

public final class Mailbox implements Serializable
{
    public static int ACTION_MARK = 105;
    public static int ACTION_SEARCH = 1000;
    public static int ACTION_UPDATE = 103;
    public static int STATE_NONE = 0;
    public static int STATE_DELIVERED = 3;
    public static int STATE_SENT = 1;
    /**
     * STATE_SENT and STATE_SENDING are both 1, and STATE_READ equals STATE_NONE at 0, so
     * comparisons cannot tell these pairs apart.
     */
    public static int STATE_SENDING = 1;
    public static int STATE_FAILED = 2;
    public static int ACTION_LOAD = 100;
    public static int ACTION_SEND = 101;
    public static String FOLDER_SELF = "self";
    public static int STATE_READ = 0;

    public static int MAX_LENGTH = 100;
    public static int STATE_UNREAD = 1;
    public static int ACTION_DELETE = 102;
    public static int ACTION_SYNC = 104;
    public static String FOLDER_INBOX = "inbox";
    public static String FOLDER_SENT = "sent";
    public static int RESULT_SUCCESS = 0;
    /**
     * RESULT_PENDING equals RESULT_SUCCESS at 0, so a pending result reads as success in any
     * equality check.
     */
    public static int RESULT_PENDING = 0;
    public static int ACTION_RETRY = 106;
    public static int RESULT_CANCELLED = 4;
    public static int RESULT_ERROR = 1;
    public static int TYPE_TEXT = 1;
    public static int TYPE_LINK = 6;
    public static int TYPE_OTHER = 7;
    public static int TYPE_IMAGE = 2;
    public static int TYPE_AUDIO = 3;
    public static int TYPE_FILE = 5;
    public static int RESULT_SKIPPED = 5;
    public static int RESULT_RETRY = 3;
    public static int RESULT_TIMEOUT = 2;
    public static int TYPE_VIDEO = 4;
    
    public String currentFolder = "";
    public Vector<Attachment> attachments = null;
    public Vector<Attachment2> recipients = null;
    public Vector<Integer> selectedIds = null;
    public Folder body = null;
    public Message message = null;
    public int selectedIndex = -1;
    
    public Mailbox()
    {
        this.message = new Message(this);
        this.body = new Folder(this);
        // The vectors start empty rather than null, so callers can add to them without null
        // checks.
        this.attachments = new Vector<Attachment>();
        this.recipients = new Vector<Attachment2>();
        this.selectedIds = new Vector<Integer>();
    }
}
