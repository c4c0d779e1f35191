/*
 * Runnable that tells the new-message activity's adapter its data changed, so the contact list
 * redraws when it runs.
 */
package net.torrevex.partner.assam.activities.list;

final class AdapterRefresher implements Runnable {
    final NewMessageActivity activity;

    AdapterRefresher(NewMessageActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void run() {
        this.activity.adapter.notifyDataSetChanged();
    }
}
