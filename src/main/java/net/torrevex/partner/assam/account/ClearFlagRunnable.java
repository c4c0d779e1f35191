/*
 * When run, this sets the owning SignUpCashewIdFragment's backPressed flag back to false.
 */
package net.torrevex.partner.assam.account;

final class ClearFlagRunnable
implements Runnable {

    final SignUpCashewIdFragment owner;


    ClearFlagRunnable(SignUpCashewIdFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.backPressed = false;
    }
}
