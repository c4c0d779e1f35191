package net.torrevex.partner.assam.model;

import java.io.Serializable;

/**
 * The no-argument constructor leaves mailbox null.
 */
public final class Attachment2 implements Serializable
{
    public int position = -1;
    public int size;
    public int kind;
    public String fileName;
    private Mailbox mailbox = null;
    public int width;
    public int height;
    
    public Attachment2(){}
    
    public Attachment2(final Mailbox mailbox)
    {
        this.mailbox = mailbox;
    }
}
