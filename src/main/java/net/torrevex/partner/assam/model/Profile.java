package net.torrevex.partner.assam.model;

/**
 * Profile strings start empty rather than null, so they can be concatenated without null checks.
 */
public final class Profile
{
    public boolean active;
    public String nickname = "";
    public String avatar = "";
    public String email = "";
    public String phone = "";
}
