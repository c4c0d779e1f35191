/*
 * Rechecks the email on every edit unless the fragment's ignoreTextChanges flag is set. It stores
 * the trimmed text in the fragment and marks the field with an end icon: a red error icon when the
 * text fails the email pattern, a green success icon when it matches.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.partner.assam.R;

final class EmailTextWatcher implements TextWatcher {
    final SigninFragment fragment;

    EmailTextWatcher(SigninFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

	@Override
	public final void afterTextChanged(Editable editable) {
		if (!this.fragment.ignoreTextChanges) {
			// The error and icon are cleared first so a stale mark never outlives an edit; empty
			// text ends with neither.
			this.fragment.emailLayout.setError(null);
			this.fragment.email = this.fragment.emailInput.getText().toString().trim();
			this.fragment.emailInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if (this.fragment.email != null && !this.fragment.email.equals("")) {
				boolean flag = true;
				if (TextUtils.isEmpty(this.fragment.email.trim())) {
					this.fragment.emailLayout.setError(this.fragment.getString(R.string.error_field_required));
					this.fragment.emailInput.requestFocus();
					flag = false;
				}
				if (flag && !SigninFragment.isValidEmail(this.fragment.email.trim())) {
					this.fragment.emailInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
					this.fragment.emailInput.requestFocus();
				}
				// Tested separately from the branch above; since both use the same pattern,
				// non-empty text ends with exactly one icon.
				if (SigninFragment.isValidEmail(this.fragment.email.trim())) {
					this.fragment.emailInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
				}
			}
		}
	}
}
