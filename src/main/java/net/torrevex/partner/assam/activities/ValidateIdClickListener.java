/*
 * Validates the trimmed ID typed into the dialog. An invalid ID shows a toast and keeps the dialog
 * open for correction. A valid ID starts a profile fetch when the network is connected, or shows a
 * no-connection toast otherwise, and the dialog closes either way.
 */
package net.torrevex.partner.assam.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class ValidateIdClickListener implements View.OnClickListener {

    final ContactsFragment owner;
    final EditText input;
    final Dialog dialog;

    ValidateIdClickListener(ContactsFragment o,EditText i,Dialog d) {
        owner = o;
        input = i;
        dialog = d;
    }

    @Override
    public final void onClick(View view) {
        if (ContactsFragment.isValidId(input.getText().toString().trim())==false) {
            CashewnutApplication.showShortToast(owner.getActivity(),owner.getString(R.string.valid_cashewnut_id));
        } else {
            if (CashewnutApplication.isNetworkConnected()) {
                // The task receives the account name, token and trimmed ID as its three execute
                // arguments, in that order.
                owner.new FetchProfileTask().execute(owner.accountName,owner.token,input.getText().toString().trim());
            } else {
                CashewnutApplication.showShortToast(owner.getActivity(),owner.getString(R.string.no_interner_connection));
            }
            dialog.dismiss();
        }
    }

}
