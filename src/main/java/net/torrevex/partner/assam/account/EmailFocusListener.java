/*
 * Validates the email field when it loses focus and copies the trimmed text into the fragment's
 * email field.
 */
package net.torrevex.partner.assam.account;

import android.text.TextUtils;
import android.view.View;

import net.torrevex.partner.assam.R;

final class EmailFocusListener implements View.OnFocusChangeListener {
    final SigninFragment fragment;

    EmailFocusListener(SigninFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean b) {
        // Only focus loss runs the checks; gaining focus leaves any shown error as it is.
        if (!b) {
            this.fragment.emailLayout.setError(null);
            this.fragment.email = this.fragment.emailInput.getText().toString().trim();
            boolean flag = true;
            if (TextUtils.isEmpty(this.fragment.email.trim())) {
                this.fragment.emailLayout.setError(this.fragment.getString(R.string.error_field_required));
                flag = false;
            }
            // The pattern check runs only for non-empty text, so at most one error shows; no focus
            // is requested, so the user can move on.
            if (flag && !SigninFragment.isValidEmail(this.fragment.email.trim())) {
                this.fragment.emailLayout.setError(this.fragment.getString(R.string.signin_enter_valid_email));
            }
        }
    }
}
