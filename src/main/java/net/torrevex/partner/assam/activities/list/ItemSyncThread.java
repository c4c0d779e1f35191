/*
 * Runs on its own thread and hands the given vector to the welcome handler. The result of
 * getInstance is not kept.
 */
package net.torrevex.partner.assam.activities.list;

import java.util.Vector;

import net.torrevex.partner.assam.callback.MessageHandlers;

final class ItemSyncThread extends Thread {
    final Vector list;

    ItemSyncThread(Vector vector) {
        this.list = vector;
    }

    @Override
    public final void run() {
        MessageHandlers.getInstance();
        MessageHandlers.getWelcomeHandler().handle(this.list);
    }
}
