package net.torrevex.partner.assam.model;

/**
 * Contact fields have no defaults; strings start null and kind starts at 0.
 */
public final class Contact3
{
    public String name;
    public String number;
    public String email;
    public String address;
    public String note;
    public int kind;
}
