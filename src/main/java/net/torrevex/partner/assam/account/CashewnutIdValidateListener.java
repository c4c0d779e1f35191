/*
 * OK handler for an ID-entry dialog on the add-account screen. The typed ID is trimmed,
 * lower-cased and stored in the fragment's selectedId. It is rejected with a toast unless it has 5
 * to 25 characters and passes AddAccountFragment.isValidId, and a valid ID is submitted only when
 * a network is connected.
 */
package net.torrevex.partner.assam.account;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class CashewnutIdValidateListener implements View.OnClickListener {
    final AddAccountFragment task;
    final EditText idInput;
    final Dialog dialog;

    CashewnutIdValidateListener(AddAccountFragment accountCheckTask, EditText editText, Dialog dialog) {
        this.task = accountCheckTask;
        this.idInput = editText;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Stored before validation, so selectedId also holds input that is then rejected.
        this.task.selectedId = this.idInput.getText().toString().trim().toLowerCase();
        if (this.task.selectedId.trim().equals("") || this.task.selectedId.trim().length() < 5 || this.task.selectedId.trim().length() > 25) {
            CashewnutApplication.showShortToast(this.task.getContext(), this.task.getString(R.string.valid_cashewnut_id));
        } else if (!AddAccountFragment.isValidId(this.task.selectedId)) {
            CashewnutApplication.showShortToast(this.task.getContext(), this.task.getString(R.string.valid_cashewnut_id));
        } else {
            if (CashewnutApplication.isNetworkConnected()) {
                this.task.submitNewId();
            } else {
                CashewnutApplication.showShortToast(this.task.getContext(), this.task.getString(R.string.no_interner_connection));
            }
            // Invalid input returns earlier and leaves the dialog open; from here it closes
            // whether or not the submit ran.
            this.dialog.dismiss();
        }
    }
}
