package net.torrevex.partner.assam.model;

import java.io.Serializable;

/**
 * Folder keeps a reference to the Mailbox it was created for; position stays -1 until set.
 */
public final class Folder implements Serializable
{
    public int position = -1;
    public String name;
    public String path = "";
    private Mailbox mailbox = null;
    
    /**
     * The mailbox argument is stored as given, null included.
     */
    public Folder(final Mailbox mailbox)
    {
        this.mailbox = mailbox;
    }
}
