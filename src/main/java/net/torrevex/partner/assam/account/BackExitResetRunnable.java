/*
 * Clears the login fragment's back-press flag so that the next back press only warns again.
 */
package net.torrevex.partner.assam.account;

final class BackExitResetRunnable implements Runnable {
	final LoginFragment fragment;
	
	BackExitResetRunnable(final LoginFragment loginFragment) {
		fragment = loginFragment;
	}

	@Override
	public void run() {
		fragment.backPressed = false;
	}
	
}
