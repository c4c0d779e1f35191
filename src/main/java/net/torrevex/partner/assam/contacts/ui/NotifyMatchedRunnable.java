/*
 * Refreshes the search result list; ParseResponseRunnable posts it on the UI thread when a phone
 * record adds a new name key.
 */
package net.torrevex.partner.assam.contacts.ui;

final class NotifyMatchedRunnable implements Runnable {
    final ParseResponseRunnable parent;

    NotifyMatchedRunnable(ParseResponseRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.activity.searchActivity.resultAdapter
                .notifyDataSetChanged();
    }

}
