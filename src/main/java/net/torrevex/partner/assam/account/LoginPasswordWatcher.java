/*
 * Clears the login password error once the field holds non-blank text, so an error from an empty
 * submit disappears as the user types; blank text leaves any error in place.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

final class LoginPasswordWatcher implements TextWatcher {

	final LoginFragment fragment;
	
	LoginPasswordWatcher(final LoginFragment loginFragment) {
		fragment = loginFragment;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}
	
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		if (!TextUtils.isEmpty(s.toString().trim())) {
			//Erase the error to avoid false alert
			fragment.passwordLayout.setError(null);
		}
	}
}
