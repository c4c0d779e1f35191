/*
 * Handles the exit-group tap for the current account. It wraps the account id in a one-contact
 * list. A co-admin's list goes straight to changeMembersToMember. Anyone else first sees a yes/no
 * dialog: Yes removes that list from the group and No finishes the activity. Without a network,
 * only a short toast is shown.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.util.DebugLog;

final class ExitGroupClickListener implements View.OnClickListener {
    final GroupProfileActivity activity;

    ExitGroupClickListener(GroupProfileActivity groupProfileActivity) {
        this.activity = groupProfileActivity;
    }

    @Override
    public final void onClick(View view) {
        try {
            if (CashewnutApplication.isNetworkConnected()) {
                // Only the id is filled in, because the contact just stands for the current
                // account.
                Contact contact = new Contact();
                contact.cashewnutId = this.activity.accountId;
                ArrayList arrayList = new ArrayList();
                arrayList.add(contact);
                // A co-admin gets no confirmation dialog before the change is made.
                if (this.activity.isCoAdmin) {
                    this.activity.changeMembersToMember(arrayList);
                } else {
                    GroupProfileActivity groupProfileActivity = this.activity;
                    // The inner catch keeps a dialog failure apart from the outer one; both only
                    // log the message.
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(groupProfileActivity);
                        builder.setTitle(R.string.exit_group);
                        builder.setMessage(R.string.want_to_exit_from_group);
                        builder.setPositiveButton(R.string.yes, new ExitGroupConfirmListener(groupProfileActivity, arrayList));
                        builder.setNegativeButton(R.string.No, new ExitDialogCancelListener(groupProfileActivity));
                        builder.create().show();
                    } catch (Exception e) {
                        DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
                    }
                }
            } else {
                CashewnutApplication.showShortToast(ExitGroupClickListener.this.activity.getApplicationContext(), ExitGroupClickListener.this.activity.getString(R.string.sender_network_unavailable));
            }
        } catch (Exception e) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
        }
    }
}
