package net.torrevex.partner.assam.model;

/**
 * A device of the account; strings start empty rather than null, so they can be concatenated
 * without null checks.
 */
public final class Profile
{
    public boolean active;
    public String rowId = "";
    public String deviceId = "";
    public String name = "";
    public String os = "";
}
