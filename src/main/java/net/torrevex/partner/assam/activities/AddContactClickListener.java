/*
 * Handles a settings button by reading three text fields as the current password, the new password
 * and its confirmation. MainSettingsActivity.isPasswordChangeValid checks them first. Only if it
 * returns true does a connectivity check follow, which either starts the activity's
 * PasswordChangeTask or shows a no-connection toast.
 */
package net.torrevex.partner.assam.activities;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.store.UserAccount;

final class AddContactClickListener implements View.OnClickListener {
    final EditText firstInput;
    final EditText secondInput;
    final EditText thirdInput;
    final MainSettingsActivity activity;
    AddContactClickListener(MainSettingsActivity activity, EditText firstInput, EditText secondInput, EditText thirdInput) {
        this.activity = activity;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
    }
    @Override
    public final void onClick(View view) {
        Context context = activity.getApplicationContext();
        String password = firstInput.getText().toString();
        String newPassword = secondInput.getText().toString();
        String confirmPassword = thirdInput.getText().toString();
        // loadUser runs on every click, even when validation later fails; the account name is the
        // record field of that stored profile.
        UserProfile user = UserAccount.getInstance().loadUser();
        String accountName = user.record;
        if (MainSettingsActivity.isPasswordChangeValid(activity, password, newPassword, confirmPassword)) {
            if (CashewnutApplication.isNetworkConnected()) {
                // PasswordChangeTask is an inner class of the activity, hence activity.new. It
                // receives only the account name and the new password, so the current password is
                // used solely by the validator.
                activity.new PasswordChangeTask().execute(accountName, newPassword);
            } else {
                CashewnutApplication.showShortToast(
                        context,
                        activity.getString(R.string.no_interner_connection));
            }
        }
    }
}
