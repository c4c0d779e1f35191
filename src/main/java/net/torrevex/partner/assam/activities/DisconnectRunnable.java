/*
 * Clears the AMQP channel manager's attachment, then calls startSync with false on the message
 * handlers singleton.
 */
package net.torrevex.partner.assam.activities;

import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.connection.Attachment;
import net.torrevex.partner.assam.connection.amqp.AmqpChannelManager;

final class DisconnectRunnable implements Runnable {

    final MainTabsActivity tabsActivity;

    DisconnectRunnable(MainTabsActivity a) {
        tabsActivity = a;
    }

    @Override
    public final void run() {
        // Casting null to Attachment gives the argument that static type, which decides the method
        // chosen if setAttachment is overloaded.
        AmqpChannelManager.getInstance().setAttachment((Attachment) null);
        MessageHandlers.getInstance().startSync(false);
    }

}
