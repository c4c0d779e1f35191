package net.torrevex.partner.assam.model;

/**
 * A row of the accounts table; fields are public and carry no defaults, so longs start at 0 and
 * strings at null.
 */
public final class Record
{
    public long startMsgId;
    public long lastMsgId;
    public String status;
    public String cashewnutId;
    public String creationDate;
}
