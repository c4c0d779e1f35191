/*
 * Serializable status record kept in a Mailbox's recipients vector; deleteStatus starts at -1, the
 * other ints at 0 and cashewnutId at null, and mailbox is set only by the one-argument
 * constructor.
 */
package net.torrevex.partner.assam.model;

import java.io.Serializable;

public final class Attachment2 implements Serializable
{
    public int deleteStatus = -1;
    public int localId;
    public int messageId;
    public String cashewnutId;
    private Mailbox mailbox = null;
    public int readStatus;
    public int ackStatus;
    
    public Attachment2(){}
    
    public Attachment2(final Mailbox mailbox)
    {
        this.mailbox = mailbox;
    }
}
