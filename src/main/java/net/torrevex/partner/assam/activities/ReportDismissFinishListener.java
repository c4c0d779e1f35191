/*
 * Dismisses the dialog, then finishes the report activity reached through the profile fetch task
 * that owns this listener.
 */
package net.torrevex.partner.assam.activities;

import android.content.DialogInterface;

final class ReportDismissFinishListener implements DialogInterface.OnClickListener {

    final ReportActivity.ProfileFetchTask owner;

    ReportDismissFinishListener(ReportActivity.ProfileFetchTask o) {
        owner = o;
    }

    @Override
    public final void onClick(DialogInterface dialog,int which) {
        dialog.dismiss();
        owner.reportActivity.finish();
    }

}
