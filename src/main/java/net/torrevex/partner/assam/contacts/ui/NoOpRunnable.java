/*
 * Runnable whose run does nothing; SearchTask posts it to the UI thread after its server call.
 */
package net.torrevex.partner.assam.contacts.ui;

final class NoOpRunnable implements Runnable {
    
    final SingleContactSearch.SearchTask task;
    
    NoOpRunnable(SingleContactSearch.SearchTask task){
        this.task = task;
    }

    @Override
    public final void run() {
    }

}
