package net.torrevex.partner.assam.model;

import android.graphics.Bitmap;

/**
 * A row of the contacts table plus the state the contact lists give it on screen.
 */
public final class Contact
{
    public int id;
    public String cashewnutId;
    public String firstName;
    public String phone;
    public String email;
    public Bitmap avatar;
    public boolean selected;
    public int rowType;
    public String role;
    public int roleLevel;
    public String status;
}
