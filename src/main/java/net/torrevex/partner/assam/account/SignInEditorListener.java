/*
 * Starts sign-in from the password field's keyboard action.
 */
package net.torrevex.partner.assam.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.torrevex.partner.assam.R;

final class SignInEditorListener implements TextView.OnEditorActionListener {
    final SigninFragment fragment;

    SignInEditorListener(SigninFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        boolean handled = false;
        // IME_NULL is the id reported for the Enter key; returning true consumes the event, and
        // any other action returns false so default handling continues.
        if (id == R.id.et_login || id == EditorInfo.IME_NULL) {
            this.fragment.attemptSignIn();
            handled = true;
        }
        return handled;
    }
}
