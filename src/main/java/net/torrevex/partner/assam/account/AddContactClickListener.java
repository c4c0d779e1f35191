/*
 * Checks the id typed into an add-contact dialog and, if it passes, starts the fragment's
 * RequestsHolder task with the account name, password and the lowercased, trimmed id. An invalid
 * id, an id already in the contact list, the user's own id, or no network each show a short toast
 * instead.
 */
package net.torrevex.partner.assam.account;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class AddContactClickListener implements View.OnClickListener {
  final EditText input;
  final Dialog dialog;
  final ContactsFragment fragment;

  AddContactClickListener(ContactsFragment fragment, EditText input, Dialog dialog)
  {
    this.fragment = fragment;
    this.input = input;
    this.dialog = dialog;
  }

  public final void onClick(View view)
  {
    // An invalid id leaves the dialog open so the text can be corrected; every other outcome
    // dismisses it at the end.
    if (!ContactsFragment.isValidCashewnutId(this.input.getText().toString().trim())){
        CashewnutApplication.showShortToast(this.fragment.getActivity(), this.fragment.getString(R.string.valid_cashewnut_id));
    }else{
        if (CashewnutApplication.isNetworkConnected()){
            // An id is rejected if it is already a contact or matches the user's own id, compared
            // ignoring case.
            if ((this.fragment.isContactAlreadyAdded(this.input.getText().toString().trim())) || (this.fragment.myCashewnutId.equalsIgnoreCase(this.input.getText().toString().trim()))){
                CashewnutApplication.showShortToast(this.fragment.getActivity(), this.fragment.getString(R.string.already_added_contact));
            }else{
                this.fragment.new RequestsHolder().execute(new String[]{this.fragment.accountName, this.fragment.accountPassword, this.input.getText().toString().toLowerCase().trim()});
            }
        }else{
            CashewnutApplication.showShortToast(this.fragment.getActivity(), this.fragment.getString(R.string.no_interner_connection));
        }
        this.dialog.dismiss();
    }
  }
}
