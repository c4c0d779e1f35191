/*
 * Validates the Cashew id field of the owning SignUpFragment on every edit. It copies the trimmed
 * text into the owner's cashewId and sets the layout's error text and the field's trailing icon.
 * Unlike the email, mobile and password watchers, it does not consult the owner's
 * suppressValidation flag.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.partner.assam.R;

final class CashewIdWatcher
implements TextWatcher {

    final SignUpFragment owner;
    boolean ready;

    CashewIdWatcher(SignUpFragment owner) {
        this.owner = owner;
        this.ready = true;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        this.owner.cashewIdLayout.setError(null);
        this.owner.cashewId = this.owner.cashewIdField.getText().toString().trim();

        // clear the error drawable from the previous validation
        this.owner.cashewIdField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        boolean valid = false;

        // Empty input shows only the required message, and the trailing icon stays cleared rather
        // than turning red.
        if (TextUtils.isEmpty(this.owner.cashewId.trim())) {
            // the Cashew id is required
            this.owner.cashewIdLayout.setError(this.owner.getString(R.string.error_field_required));
            this.owner.cashewIdField.requestFocus();
        }
        else if((this.owner.cashewId.length()<5 || this.owner.cashewId.length()>25) || (!SignUpFragment.isCashewIdValid(this.owner.cashewId))) {
            // Reached when the id is outside the 5 to 25 character range or fails the owner's
            // pattern. For example "ab" fails on length and "ab..cd" fails the pattern, and both
            // get the red icon.
            this.owner.cashewIdField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
            this.owner.cashewIdLayout.setError(this.owner.getString(R.string.cashewid_valid));
            this.owner.cashewIdField.requestFocus();
        } else {this.owner.cashewIdField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
            valid = true;}
    }


    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }


    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count){

    }
}
