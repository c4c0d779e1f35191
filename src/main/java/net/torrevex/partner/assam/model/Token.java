package net.torrevex.partner.assam.model;

/**
 * Token holder; expiresAt defaults to 0 and value and key to null until assigned.
 */
public final class Token
{
    public long expiresAt;
    public String value;
    public String key;
}
