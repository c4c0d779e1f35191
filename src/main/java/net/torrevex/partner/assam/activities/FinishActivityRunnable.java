/*
 * Finishes the main tabs activity when run, so the finish can be posted to run later.
 */
package net.torrevex.partner.assam.activities;

final class FinishActivityRunnable implements Runnable {

    final MainTabsActivity tabsActivity;

    FinishActivityRunnable(MainTabsActivity a) {
        tabsActivity = a;
    }

    @Override
    public final void run() {
        tabsActivity.finish();
    }

}
