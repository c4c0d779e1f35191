/*
 * Handles OK in the new-ID dialog that a failed sign-in account check opens. It normalizes the
 * typed ID and rejects it with a toast unless it has 5 to 25 characters and passes the task's ID
 * pattern. Otherwise it starts another account check for that ID with the fragment's email.
 */
package net.torrevex.partner.assam.account;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class CashewnutIdConfirmListener implements View.OnClickListener {
    final SigninFragment.SignInTask task;
    final EditText idInput;
    final Dialog dialog;

    CashewnutIdConfirmListener(SigninFragment.SignInTask accountCheckTask, EditText editText, Dialog dialog) {
        this.task = accountCheckTask;
        this.idInput = editText;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The trimmed, lower-cased value is stored on the fragment before any check, so rejected
        // input also overwrites newCashewnutId; for example " Ab.Cd1 " becomes "ab.cd1".
        this.task.getFragment().newCashewnutId = this.idInput.getText().toString().trim().toLowerCase();
        // Length counts after trimming, so "abcd" (4) and any 26-character ID are rejected, and
        // the dialog stays open for another try.
        if (this.task.getFragment().newCashewnutId.trim().equals("") || this.task.getFragment().newCashewnutId.trim().length() < 5 || this.task.getFragment().newCashewnutId.trim().length() > 25) {
            CashewnutApplication.showShortToast(this.task.getFragment().getContext(), this.task.getFragment().getString(R.string.valid_cashewnut_id));
        } else if (!this.task.isValidId(this.task.getFragment().newCashewnutId)) {
            CashewnutApplication.showShortToast(this.task.getFragment().getContext(), this.task.getFragment().getString(R.string.valid_cashewnut_id));
        } else {
            SigninFragment.SignInTask signInTask = this.task;
            if (CashewnutApplication.isNetworkConnected()) {
                // The ID goes first and the fragment's email second, the order AccountCheckTask
                // passes to addAccount.
                signInTask.new AccountCheckTask().execute(new String[]{this.task.getFragment().newCashewnutId, this.task.getFragment().email});
            } else {
                CashewnutApplication.showShortToast(this.task.getFragment().getContext(), this.task.getFragment().getString(R.string.no_interner_connection));
            }
            // Reached only for a valid ID, so the dialog closes even when there is no network and
            // no check was started.
            this.dialog.dismiss();
        }
    }
}
