package net.torrevex.partner.assam.model;

/**
 * A read / ack / delete mark of one message; strings start null and serverMessageId starts at 0.
 */
public final class Contact3
{
    public String name;
    public String read;
    public String ack;
    public String deletedBySender;
    public String deleted;
    public int serverMessageId;
}
