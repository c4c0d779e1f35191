/*
 * Positive-button handler for a dialog: it records through ContactsFragment that suggestions were
 * requested, opens suggestions on the fragment, then dismisses the dialog.
 */
package net.torrevex.partner.assam.account;

import android.content.DialogInterface;

/**
 * Confirm dialog
 */
final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final ContactsFragment parent;

    ConfirmDialogListener(ContactsFragment parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        ContactsFragment.markSuggestionsRequested();
        parent.openSuggestions();
        dialog.dismiss();
    }
}
