package net.torrevex.partner.assam.model;

/**
 * The single row of the settings table, one field per column in column order.
 */
public final class Settings2
{
    public int priority;
    public int restricted;
    public int expiryMinutes;
    public int expiryStatus;
    public int ack;
    public String language;
    public int hibernationTime;
    public int rememberMe;
    public int playNotification;
    public String signature;
    public String autoresponseMessage;
    public int autoresponseStatus;
}
