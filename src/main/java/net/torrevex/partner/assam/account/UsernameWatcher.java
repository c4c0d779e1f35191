/*
 * Validates the username field of the owning SignUpFragment on each edit. It copies the trimmed
 * text into the owner's username and sets the layout's error text and the field's trailing icon.
 * It does not check suppressValidation.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.partner.assam.R;

final class UsernameWatcher
implements TextWatcher {

    final SignUpFragment owner;
    boolean ready;


    UsernameWatcher(SignUpFragment owner) {
        this.owner = owner;
        this.ready = true;
    }


    @Override
    public final void afterTextChanged(Editable editable) {
        // Clearing the error first means each edit starts blank, and only the branch below sets a
        // new message.
        this.owner.usernameLayout.setError(null);
        this.owner.username = this.owner.usernameField.getText().toString().trim();

        // clear the error drawable from the previous validation
        this.owner.usernameField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        boolean valid = false;

        // Empty input gets the required message with no icon, since the drawables were just
        // cleared.
        if (TextUtils.isEmpty(this.owner.username.trim())) {

            // the username is empty
            this.owner.usernameLayout.setError(this.owner.getString(R.string.error_field_required));
            this.owner.usernameField.requestFocus();
        }
        else if (this.owner.username.length() < 3) {

            // name doesn't fulfill the length requirement
            this.owner.usernameLayout.setError(this.owner.getString(R.string.name_at_least_2_characters));
            // Reached for one- or two-character names such as "Al". Three or more characters, such
            // as "Ana", get the green icon instead.
            this.owner.usernameField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
            this.owner.usernameField.requestFocus();
        }
        else {
            // the username looks ok
            this.owner.usernameField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
            valid = true;
        }
    }


    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }


    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count){

    }
}
