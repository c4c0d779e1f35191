/*
 * Re-validates the ID field after every edit and shows the result. It stores the trimmed text in
 * the fragment's cashewId and clears the previous error and icon. It then shows a required-field
 * error for blank text, a red icon and format message for text outside 5 to 25 characters or
 * failing isValidCashewId, and a green success icon otherwise.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.partner.assam.R;

/**
 * Watches for user input and set error
 */
final class SignUpCashewIdWatcher implements TextWatcher {

	final SignUpCashewIdFragment fragment;
	boolean ready;
	
	SignUpCashewIdWatcher(final SignUpCashewIdFragment signUpCashewIdFragment) {
		fragment = signUpCashewIdFragment;
		ready = true;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}
	
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		boolean valid = true;
		fragment.cashewIdLayout.setError(null);
		fragment.cashewId = fragment.cashewIdField.getText().toString().trim();
		// Clearing the end drawable first means only the icon for the current text remains; for
		// example, abcd shows red and abcde shows green.
		fragment.cashewIdField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if(TextUtils.isEmpty(fragment.cashewId.trim())) {
			fragment.cashewIdLayout.setError(fragment.getString(R.string.error_field_required));
			fragment.cashewIdField.requestFocus();
			valid = false;
		} else if(fragment.cashewId.length() < 5 || fragment.cashewId.length() > 25 || !SignUpCashewIdFragment.isValidCashewId(fragment.cashewId)) {
			fragment.cashewIdField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
			fragment.cashewIdLayout.setError(fragment.getString(R.string.cashewid_valid));
			fragment.cashewIdField.requestFocus();
			valid = false;
		} else {
			fragment.cashewIdField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
		}
	}
}
