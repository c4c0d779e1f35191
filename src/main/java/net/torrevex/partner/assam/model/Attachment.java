package net.torrevex.partner.assam.model;

import java.io.Serializable;

/**
 * One row of the attachment table. path is the encrypted copy (or, before saving, the picked
 * file), originalPath the picked file, padding the bytes added to fill the last cipher block;
 * localPath is the decrypted copy, not stored.
 */
public final class Attachment implements Serializable
{
    public int id = -1;
    public int messageId = -1;
    public String name = "";
    public String path = "";
    public String type = "";
    public int size;
    public int padding;
    public String originalPath = "";
    public String localPath;
    private Mailbox mailbox = null;

    public Attachment(){}

    public Attachment(final Mailbox mailbox)
    {
        this.mailbox = mailbox;
    }
}
