/*
 * Posted with a delay by the sign-in back handler; clears its flag so the next back press warns
 * again.
 */
package net.torrevex.partner.assam.account;

final class BackPressResetTask implements Runnable {
    final SigninFragment fragment;

    BackPressResetTask(SigninFragment signinFragment) {
        this.fragment = signinFragment;
    }

    @Override
    public final void run() {
        this.fragment.backPressed = false;
    }
}
