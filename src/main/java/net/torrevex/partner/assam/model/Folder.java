package net.torrevex.partner.assam.model;

import java.io.Serializable;

/**
 * A message body: its server id and text. Folder keeps a reference to the Mailbox it was created
 * for; messageId stays -1 until set.
 */
public final class Folder implements Serializable
{
    public int messageId = -1;
    public String serverId;
    public String text = "";
    private Mailbox mailbox = null;
    
    /**
     * The mailbox argument is stored as given, null included.
     */
    public Folder(final Mailbox mailbox)
    {
        this.mailbox = mailbox;
    }
}
