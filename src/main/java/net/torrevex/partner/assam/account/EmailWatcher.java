/*
 * Validates the email field of the owning SignUpFragment after each edit, unless the owner's
 * suppressValidation flag is set. It stores the trimmed address in the owner's email and updates
 * the layout's error text and the field's trailing icon.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.partner.assam.R;

final class EmailWatcher
implements TextWatcher {

    final SignUpFragment owner;
    boolean ready;


    EmailWatcher(SignUpFragment owner) {
        this.owner = owner;
        this.ready = true;
    }


    @Override
    public final void afterTextChanged(Editable editable) {
        if (this.owner.suppressValidation) {
            return;
        }
        this.owner.emailLayout.setError(null);
        this.owner.email = this.owner.emailField.getText().toString().trim();
        this.owner.emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        boolean valid = true;

        // An empty address stops with the required message. Setting valid to false keeps the
        // format check below from overwriting that message.
        if (TextUtils.isEmpty(this.owner.email.trim())) {

            // the address is empty
            this.owner.emailLayout.setError(this.owner.getString(R.string.error_field_required));
            this.owner.emailField.requestFocus();
            valid = false;
        }
        if (valid && !SignUpFragment.isEmailValid(this.owner.email.trim())) {

            // the address is badly typed
            this.owner.emailLayout.setError(this.owner.getString(R.string.signup_valid_email));
            this.owner.emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
            this.owner.emailField.requestFocus();
            valid = false;
        }
        if (SignUpFragment.isEmailValid( this.owner.email.trim())) {
            this.owner.emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
        }
    }


    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }


    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count){

    }

}
