/*
 * Handles the exit dialog's No button by finishing the whole group profile activity, not only
 * closing the dialog.
 */
package net.torrevex.partner.assam.activities.list;

import android.content.DialogInterface;

final class ExitDialogCancelListener implements DialogInterface.OnClickListener {
    final GroupProfileActivity activity;

    ExitDialogCancelListener(GroupProfileActivity groupProfileActivity) {
        this.activity = groupProfileActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finish();
    }
}
