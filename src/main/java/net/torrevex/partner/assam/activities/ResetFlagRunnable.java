/*
 * Clears the tabs activity's backPressedOnce flag when run; posting it with a delay makes the flag
 * expire.
 */
package net.torrevex.partner.assam.activities;

final class ResetFlagRunnable implements Runnable {

    final MainTabsActivity tabsActivity;

    ResetFlagRunnable(MainTabsActivity a) {
        tabsActivity = a;
    }

    @Override
    public final void run() {
        tabsActivity.backPressedOnce = false;
    }

}
