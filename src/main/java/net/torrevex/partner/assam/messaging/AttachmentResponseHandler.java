package net.torrevex.partner.assam.messaging;

import java.util.HashMap;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.ResendQueue;
import net.torrevex.partner.assam.attachment.UploadJson;
import net.torrevex.partner.assam.connection.amqp.UploadProgress;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.AttachmentFiles;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.util.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttachmentResponseHandler implements ResponseListener {

	/**
	 * Maps each request key to the bundle id whose attachment is being uploaded. The map is static
	 * and shared, and entries are never removed in this class.
	 */
	private static HashMap<String, Integer> attachmentIds;

	static {
		attachmentIds = new HashMap<String, Integer>();
	}

	public AttachmentResponseHandler() {
		// If the dispatcher cannot be reached, the handler is silently left unregistered and never
		// gets responses.
		try {
			final ResponseDispatcher getInstance = ResponseDispatcher.getInstance();
			getInstance.addListener(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns -1 for a key that was never registered.
	 */
	public static int getAttachmentId(final String key) {
		if (attachmentIds.containsKey(key))
			return Integer.parseInt(new StringBuilder()
					.append(attachmentIds.get(key)).append("").toString());
		return -1;
	}

	/**
	 * Registers the key before sending, so onResponse can find the bundle when the reply comes in.
	 */
	public static void uploadAttachment(final int bundleId) {
		final String key = "attachment-"
				+ ResponseDispatcher.getInstance().nextId();
		attachmentIds.put(key, bundleId);
		int attachmentCount = 0;
		final Mailbox loadMessageBundle = MessageManager
				.loadMessageBundle(bundleId);
		Message message = loadMessageBundle.message;
		// The index into the bundle's attachment list is sendStatus minus 2. If the list is too short,
		// attachment id 0 is used.
		int attachmentIndex = message.sendStatus - 2;
		if (loadMessageBundle.attachments.size() > attachmentIndex) {
			attachmentCount = Integer
					.parseInt(new StringBuilder()
							.append(loadMessageBundle.attachments.elementAt(attachmentIndex))
							.append("").toString());
		}
		Attachment attachment = AttachmentFiles.loadAttachment(attachmentCount);
		String uploadCommand = UploadJson.buildUploadCommand(attachment,
				"" + message.serverId);
		final ResponseDispatcher getInstance = ResponseDispatcher.getInstance();
		getInstance.send(uploadCommand, key, 1, attachment.path);
	}

	@Override
	public final void onResponse(final String key, final String response) {
		if (attachmentIds.containsKey(key)) {
			// "-1" means no response, and such a reply is skipped. A null response is
			// skipped as well.
			if (response != null && !response.equals("-1")) {
				try {
					JSONObject object = new JSONObject(response);
					// Success: sendStatus is increased and the server msg_id is stored in serverId
					// before the next outgoing step runs.
					if (object.has("msg_id")) {
						int byPosition = Integer
								.parseInt(new StringBuilder().append(
										attachmentIds.get(key)).append("")
										.toString());
						Message message = MessageManager
								.loadMessageBundle(byPosition).message;
						message.sendStatus++;
						message.serverId = Integer.parseInt(new StringBuilder().append(
								object.get("msg_id")).append("").toString());
						MessageRecords.updateMessage(message, byPosition);
						new OutgoingMessageSender();
						final UploadProgress uploadProgress = new UploadProgress();
						uploadProgress.maxSteps = byPosition;
						// The UI gets a progress event with percent 200 and maxSteps set to the
						// bundle id.
						uploadProgress.percent = 200;
						if (CashewnutActivity.appContext != null)
							CashewnutActivity.instance.onEvent(uploadProgress, Mailbox.RESULT_CANCELLED);
						final ResendQueue instance = ResendQueue.getInstance();
						instance.removeMessage(message.localId, message);
						OutgoingMessageSender.processOutgoing(byPosition);
					} else if (object.has("status")) {
						// On status 20203, sendStatus is set to bodyPartCount, the message is taken off the
						// resend queue, and listeners are told.
						if (Integer.parseInt(new StringBuilder().append(
								object.get("status")).append("").toString()) == 20203) {
							int byPosition = Integer
									.parseInt(new StringBuilder().append(
											attachmentIds.get(key)).append("")
											.toString());
							Message message = MessageManager
									.loadMessageBundle(byPosition).message;
							message.sendStatus = message.bodyPartCount;
							MessageRecords.updateMessage(message, byPosition);
							final ResendQueue instance = ResendQueue.getInstance();
							instance.removeMessage(message.localId, message);
							EventBus.getInstance().post(EventBus.EVENT_MESSAGE_SENT,
									new Object[] { message });
						}
					}
				} catch (JSONException exception) {
					exception.printStackTrace();
				}
			}
		}
	}
}
