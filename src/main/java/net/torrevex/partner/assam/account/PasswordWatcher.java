/*
 * Validates the password field of the owning SignUpFragment after each edit, unless
 * suppressValidation is set. It stores the trimmed password in the owner's password and sets only
 * the layout's error text, never the field's icons.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.partner.assam.R;

final class PasswordWatcher
implements TextWatcher {

    final SignUpFragment owner;
    boolean ready;


    PasswordWatcher(SignUpFragment owner) {
        this.owner = owner;
        this.ready = true;
    }


    @Override
    public final void afterTextChanged(Editable editable) {
        if(this.owner.suppressValidation) {
            return;
        }
        boolean valid = true;
        this.owner.passwordLayout.setError(null);
        this.owner.password= this.owner.passwordField.getText().toString().trim();

        if (TextUtils.isEmpty(this.owner.password.trim())) {
            // the password is empty
            this.owner.passwordLayout.setError(this.owner.getString(R.string.error_field_required));
            this.owner.passwordField.requestFocus();
            valid = false;
        }

        // Guarded by valid, so an empty password keeps the required message instead of the length
        // one. "abc" fails here and "abcd" passes.
        if (valid && this.owner.password.length() < 4) {
            // the password is too short
            this.owner.passwordLayout.setError(this.owner.getString(R.string.edit_password_lessthan_4chars));
            this.owner.passwordField.requestFocus();
            valid = false;
        }
    }


    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }


    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count){

    }
}
