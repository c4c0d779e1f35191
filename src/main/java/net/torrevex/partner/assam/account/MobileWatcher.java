/*
 * Validates the mobile number of the owning SignUpFragment after each edit, unless
 * suppressValidation is set. The country code comes from the owner's countryTextButton and the
 * number from mobileField. It sets error text and a trailing icon, then leaves the owner's mobile
 * holding the code joined to the trimmed number.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.partner.assam.R;

final class MobileWatcher
implements TextWatcher {

    final SignUpFragment owner;


    MobileWatcher(SignUpFragment owner) {
        this.owner = owner;
    }


    @Override
    public final void afterTextChanged(Editable charSequence) {
        if (!this.owner.suppressValidation) {
            this.owner.mobileLayout.setError(null);
            this.owner.countryCode   = this.owner.countryTextButton.getText().toString().trim();
            // With code "91" and typed "9876543210", the owner's mobile ends up as "919876543210",
            // with no plus sign.
            this.owner.mobile        = this.owner.mobileField.getText().toString().trim();
            // clear the error drawable from the previous validation
            this.owner.mobileField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            boolean valid = true;

            // Without a country code both checks below are skipped, and the final branch draws the
            // green icon whatever the number is.
            if (TextUtils.isEmpty(this.owner.countryCode.trim())) {
                valid = false;
            }

            if (valid && TextUtils.isEmpty(this.owner.mobile.trim())) {
                // the phone number is missing
                this.owner.mobileLayout.setError(this.owner.getString(R.string.error_field_required));
                this.owner.mobileField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.owner.mobileField.requestFocus();
            }
            else if (valid && this.owner.mobile.length() < 7) {
                // too few digits
                this.owner.mobileLayout.setError(this.owner.getString(R.string.signup_mobile_number_7char));
                // Reached for a non-empty number under 7 characters, counted before the code is
                // prefixed. "98765" fails here, while "9876543" gets the green icon.
                this.owner.mobileField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
                this.owner.mobileField.requestFocus();
            }
            else {
                // the phone number looks ok
                this.owner.mobileField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
            }

            // prefix the mobile number with the country calling code
            this.owner.mobile = this.owner.countryCode + this.owner.mobile;
        }
    }


    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }


    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count){

    }
}
