/*
 * Timer job that advances scheduled messages. Each run first passes every entry of
 * MessageScheduler.pendingTimes to fireScheduled with its time moved 500 ms earlier. It then
 * handles scheduledTimes entries that fell due. A due message sent by this account is dispatched
 * with RESULT_TIMEOUT; one from another sender is restamped, saved, dispatched as pending and
 * raises a notification. Each loop has its own catch, so a failure in the first still lets the
 * second run.
 */
package net.torrevex.partner.assam.activities.list;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.util.DebugLog;

final class ProgressTimerTask extends TimerTask {
    final MessageScheduler owner;
    final String ownCashewId;

    ProgressTimerTask(MessageScheduler messageScheduler, String ownCashewIdNext) {
        this.owner = messageScheduler;
        this.ownCashewId = ownCashewIdNext;
    }

    @Override
    public final void run() {
        try {
            for (Map.Entry<Integer, Long> pendingTime : new HashMap<Integer, Long>(MessageScheduler.pendingTimes).entrySet()) {
                // The time handed on is 500 ms earlier, so a stored 10,000 is passed as 9,500.
                MessageScheduler.fireScheduled(pendingTime.getKey().intValue(), pendingTime.getValue().longValue() - 500);
            }
        } catch (Exception e) {
            DebugLog.log(MessageScheduler.logTag + e.getMessage());
        }
        try {
            for (Map.Entry<Integer, Long> scheduledTime : new HashMap<Integer, Long>(MessageScheduler.scheduledTimes).entrySet()) {
                int id = scheduledTime.getKey().intValue();
                long time = scheduledTime.getValue().longValue();
                // An entry is due once its time is at least 500 ms in the past; with now at
                // 20,000, a time of 19,500 is handled and 19,600 waits for a later run.
                if (time <= System.currentTimeMillis() - 500) {
                    Message msg = MessageDatabase.getInstance().getMessageById(id);
                    // A missing message, or one with localId 0 or less, is not removed from
                    // scheduledTimes, so it is looked up again on every run.
                    if (msg != null && msg.localId > 0) {
                        if (this.ownCashewId.equals(msg.senderId)) {
                            MessageScheduler.dispatchEvent(msg, Mailbox.RESULT_TIMEOUT);
                        } else {
                            try {
                                // The timestamp becomes the schedule time and is saved before the
                                // pending dispatch and the notification.
                                msg.setTimestamp(msg.scheduleTime);
                                MessageRecords.updateMessage(msg, id);
                                MessageScheduler.dispatchEvent(msg, Mailbox.RESULT_PENDING);
                                Mailbox currentMailbox = new Mailbox();
                                currentMailbox.message = msg;
                                // The vector from getRecipientsByMessageId becomes the mailbox's
                                // recipients; when it is null no notification is shown.
                                Vector<Attachment2> attachments = RecipientMapper.getInstance().getRecipientsByMessageId(msg.localId);
                                if (attachments != null) {
                                    currentMailbox.recipients = attachments;
                                    CashewnutApplication.getInstance().showMessageNotification(currentMailbox);
                                }
                            } catch (Exception e2) {
                                // A failure here is logged and the entry is still removed below,
                                // so the message is not handled again.
                                DebugLog.log(MessageScheduler.logTag + e2.getMessage());
                            }
                        }
                        // The loops walk copies of the maps, so removing here (and in
                        // fireScheduled) leaves the rest of this pass running.
                        MessageScheduler.scheduledTimes.remove(Integer.valueOf(id));
                    }
                }
            }
        } catch (Exception e22) {
            DebugLog.log(MessageScheduler.logTag + e22.getMessage());
        }
    }
}
