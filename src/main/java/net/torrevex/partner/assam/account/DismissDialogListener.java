/*
 * Dialog button handler that dismisses the dialog it was clicked in and does nothing else.
 */
package net.torrevex.partner.assam.account;

import android.content.DialogInterface;

/**
 * Dismiss dialog
 */
final class DismissDialogListener implements DialogInterface.OnClickListener {
    final ContactsFragment parent;

    DismissDialogListener(ContactsFragment parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
