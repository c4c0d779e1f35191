/*
 * Handles Yes on the exit dialog by passing the stored list, which holds the current account's
 * contact as built by the exit click listener, to removeMembers.
 */
package net.torrevex.partner.assam.activities.list;

import android.content.DialogInterface;

import java.util.ArrayList;

final class ExitGroupConfirmListener implements DialogInterface.OnClickListener {
    final GroupProfileActivity activity;
    final ArrayList members;

    ExitGroupConfirmListener(GroupProfileActivity groupProfileActivity, ArrayList arrayList) {
        this.activity = groupProfileActivity;
        this.members = arrayList;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.removeMembers(this.members);
    }
}
