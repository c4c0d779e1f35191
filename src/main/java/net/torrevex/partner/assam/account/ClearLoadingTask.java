/*
 * Resets AddAccountFragment's backPressed flag to false each time this runnable is executed.
 */
package net.torrevex.partner.assam.account;

final class ClearLoadingTask implements Runnable {
    final AddAccountFragment owner;

    ClearLoadingTask(AddAccountFragment a) {
                owner = a;
    }
    @Override
    public final void run() {
                owner.backPressed = false;
    }
}
