/*
 * Cancel handler for the dialog opened after a failed account check; a click only dismisses the
 * dialog it was built with.
 */
package net.torrevex.partner.assam.account;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener2 implements View.OnClickListener {
    final SigninFragment.SignInTask task;
    final Dialog dialog;

    DismissDialogListener2(SigninFragment.SignInTask signInTask, Dialog dialog) {
        this.task = signInTask;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
