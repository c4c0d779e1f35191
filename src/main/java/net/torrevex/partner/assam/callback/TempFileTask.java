/*
 * A Runnable that holds a ContactsFragment, an event tag and a JSON payload. When run, it logs the
 * temp file path and then passes the owner, tag and payload to ContactsFragment.processTempFile.
 */
package net.torrevex.partner.assam.callback;

import org.json.JSONObject;

import net.torrevex.partner.assam.util.DebugLog;

final class TempFileTask implements Runnable
{
    final String tempFilePath;
    final String tag;
    final JSONObject payload;
    final ContactsFragment owner;

    TempFileTask(final ContactsFragment cf, final String filePath, final String eventTag, final JSONObject data)
    {
        this.owner = cf;
        this.tempFilePath = filePath;
        this.tag = eventTag;
        this.payload = data;
    }

    @Override
    public final void run()
    {
        DebugLog.log(ContactsFragment.logTag + "tempFilePath " + tempFilePath);
        // The path is only logged; processTempFile is not given it.
        ContactsFragment.processTempFile(this.owner, this.tag, this.payload);
    }
}
