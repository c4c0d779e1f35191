/*
 * Message options held as strings plus a scheduleTime of -1; acknowledgement is resolved from
 * resources at class load, so appContext must be set first.
 */
package net.torrevex.partner.assam.model;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

public final class Notice
{
    public long scheduleTime = -1;
    public static final String acknowledgement = CashewnutApplication.appContext.getString(R.string.message_acknowledgement);
    public String priority;
    public String expiryMinutes;
    public String ack;
    public String restricted;
}
