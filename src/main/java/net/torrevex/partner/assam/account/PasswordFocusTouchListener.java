/*
 * Makes a touched view focusable, in touch mode as well, and returns false so the view still
 * handles the touch itself.
 */
package net.torrevex.partner.assam.account;

import android.view.MotionEvent;
import android.view.View;

final class PasswordFocusTouchListener implements View.OnTouchListener {
	final LoginFragment fragment;

	PasswordFocusTouchListener(final LoginFragment loginFragment) {
		fragment = loginFragment;
	}
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return false;
    }
}
