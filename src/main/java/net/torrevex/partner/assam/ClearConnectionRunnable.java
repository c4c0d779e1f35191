/*
 * Runnable that, when run, clears the attachment of the AmqpChannelManager singleton by handing
 * null to its setAttachment.
 */
package net.torrevex.partner.assam;

import net.torrevex.partner.assam.connection.Attachment;
import net.torrevex.partner.assam.connection.amqp.AmqpChannelManager;

final class ClearConnectionRunnable implements Runnable {
	final CashewnutActivity activity;

	ClearConnectionRunnable(CashewnutActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		AmqpChannelManager.getInstance().setAttachment((Attachment) null);
	}
}
