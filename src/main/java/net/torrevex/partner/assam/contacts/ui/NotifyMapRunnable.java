/*
 * Refreshes the search result list; ParseResponseRunnable posts it on the UI thread when an email
 * record adds a new name.
 */
package net.torrevex.partner.assam.contacts.ui;

final class NotifyMapRunnable implements Runnable {

    final ParseResponseRunnable parent;

    NotifyMapRunnable(ParseResponseRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.activity.searchActivity.resultAdapter
                .notifyDataSetChanged();
    }
}
