/*
 * Rechecks the password on each edit unless ignoreTextChanges is set, keeping the fragment's
 * password field equal to the trimmed text and showing any error on the password layout.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.partner.assam.R;

final class PasswordTextWatcher implements TextWatcher {
    final SigninFragment fragment;

    PasswordTextWatcher(SigninFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        if (!this.fragment.ignoreTextChanges) {
            this.fragment.passwordLayout.setError(null);
            // Length is measured after trimming: " ab " becomes "ab", which has 2 characters and
            // gets the under-4 error.
            this.fragment.password = this.fragment.passwordInput.getText().toString().trim();
            boolean flag = true;
            if (TextUtils.isEmpty(this.fragment.password.trim())) {
                this.fragment.passwordLayout.setError(this.fragment.getString(R.string.error_field_required));
                this.fragment.passwordInput.requestFocus();
                flag = false;
            }
            // The flag keeps the length error from replacing the required error on empty input;
            // either error also pulls focus back to the field.
            if (flag && this.fragment.password.length() < 4) {
                this.fragment.passwordLayout.setError(this.fragment.getString(R.string.edit_password_lessthan_4chars));
                this.fragment.passwordInput.requestFocus();
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
