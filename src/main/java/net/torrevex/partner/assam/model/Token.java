package net.torrevex.partner.assam.model;

/**
 * An auto-response sent: to recipientId, with message, at time; time defaults to 0 and the rest to null.
 */
public final class Token
{
    public long time;
    public String message;
    public String recipientId;
}
