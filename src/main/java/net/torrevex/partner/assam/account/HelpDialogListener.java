package net.torrevex.partner.assam.account;

import android.content.DialogInterface;

/**
 * Positive-button listener for the sign-in help dialog; a click adds nothing to the dialog's own
 * dismissal.
 */
final class HelpDialogListener implements DialogInterface.OnClickListener {
    final SigninFragment fragment;

    HelpDialogListener(SigninFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
