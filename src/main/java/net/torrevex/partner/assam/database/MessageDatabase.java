package net.torrevex.partner.assam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;

public final class MessageDatabase extends DatabaseHelper {

    private static MessageDatabase instance;
    public SQLiteDatabase writeDb = null;
    SQLiteDatabase readDb = null;

    private MessageDatabase(Context cashewnutApplication) {
        super(cashewnutApplication, DatabaseSchema.appName);

        writeDb = getWritableDatabase();
        readDb = getReadableDatabase();
    }

    public static MessageDatabase getInstance() {
        if (instance == null) {
            try {
                instance = new MessageDatabase(CashewnutApplication.appContext);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return instance;
    }

    // Quotes a value as an SQL string literal so that quotes inside it cannot alter the statement.
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }


    public int updateMessage(Message message, int messageId) {

        ContentValues values = new ContentValues();
        values.put("server_msgid", message.serverId);
        values.put("msg_from", message.senderId);
        values.put("msg_type", message.kind);
        values.put("msg_folder", message.body);
        values.put("priority", message.priority);
        values.put("restricted", message.restricted);
        values.put("ack", message.ack);
        values.put("expiry_minuts", message.expiryMinutes);
        values.put("expiry_time", message.expiry);
        values.put("schedule_status", message.scheduleStatus);
        values.put("schedule_time", message.scheduleTime);
        values.put("msg_subject", message.subject);
        values.put("creation_time", message.timestamp);
        values.put("last_update_time", message.modified);
        values.put("send_status", message.sendStatus);
        values.put("number_of_bodyParts", message.bodyPartCount);
        values.put("delete_status", message.rank);
        values.put("group_id", message.threadId);
        values.put("group_name", message.groupId);

        values.put("client_params", message.clientParams);
        values.put("no_of_tries", message.bodyPartCount);

        int rowID = 0;
        try {

            rowID = writeDb.update("message", values, "message_id" + " = ?",
                    new String[]{String.valueOf(messageId)});

        } catch (Exception e) {
            Log.e("UserProfileMapper", "Error while updating data");

        }
        return rowID;
    }

    public long insertMessage(Message message) {

        long rowID = -1;
        ContentValues values = new ContentValues();

        values.put("server_msgid", message.serverId);
        values.put("msg_from", message.senderId);
        values.put("msg_type", message.kind);
        values.put("msg_folder", message.body);
        values.put("priority", message.priority);
        values.put("restricted", message.restricted);
        values.put("ack", message.ack);
        values.put("expiry_minuts", message.expiryMinutes);
        values.put("expiry_time", message.expiry);
        values.put("schedule_status", message.scheduleStatus);
        values.put("schedule_time", message.scheduleTime);
        values.put("msg_subject", message.subject);
        values.put("creation_time", message.timestamp);
        values.put("last_update_time", message.modified);
        values.put("send_status", message.sendStatus);
        values.put("number_of_bodyParts", message.bodyPartCount);
        values.put("delete_status", message.rank);
        values.put("message_version", message.version);
        values.put("from_this_device", message.fromThisDevice);
        values.put("group_id", message.threadId);
        values.put("group_name", message.groupId);
        values.put("client_params", message.clientParams);

        try {

            rowID = writeDb.insert("message", null, values);
        } catch (Exception e) {
            Log.e("DbMessageMapper", "Error while saving data");
        }
        return rowID;
    }

    public List<Message> getLatestMessagesSince(Long fromTime) {


        List<Message> sentListed = null;
        try {
            sentListed = new ArrayList<>();
            String select = "SELECT m1.* FROM message m1 JOIN (SELECT group_id, MAX(creation_time) creation_time FROM message WHERE delete_status < 1 AND creation_time >= " + fromTime +
                    " GROUP BY group_id) m2 ON m1.group_id= m2.group_id " +
                    "AND m1.creation_time= m2.creation_time ORDER BY creation_time DESC";

            Cursor crs_latest = null;

            try {

                crs_latest = readDb.rawQuery(select, null);

                if (crs_latest != null && crs_latest.moveToFirst()) {

                    do {
                        Message mailBox = new Message();
                        mailBox.localId = crs_latest.getInt(0);

                        mailBox.serverId = crs_latest.getInt(1);
                        mailBox.senderId = crs_latest.getString(2);
                        mailBox.kind = crs_latest.getInt(3);
                        mailBox.body = crs_latest.getString(4);
                        mailBox.priority = crs_latest.getInt(5);
                        mailBox.restricted = crs_latest.getInt(6);
                        mailBox.ack = crs_latest.getInt(7);
                        mailBox.expiryMinutes = crs_latest.getInt(8);
                        mailBox.expiry = crs_latest.getLong(9);
                        mailBox.scheduleStatus = crs_latest.getInt(10);
                        mailBox.scheduleTime = crs_latest.getLong(11);
                        mailBox.subject = crs_latest.getString(12);
                        mailBox.setTimestamp(crs_latest.getLong(13));
                        mailBox.modified = crs_latest.getLong(14);
                        mailBox.sendStatus = crs_latest.getInt(15);
                        mailBox.bodyPartCount = crs_latest.getInt(16);
                        mailBox.rank = crs_latest.getInt(17);
                        mailBox.version = crs_latest.getString(18);
                        mailBox.fromThisDevice = crs_latest.getInt(19);
                        mailBox.threadId = crs_latest.getString(20);
                        mailBox.groupId = crs_latest.getString(21);
                        mailBox.clientParams = crs_latest.getString(22);
                        mailBox.tries = crs_latest.getInt(23);

                        sentListed.add(mailBox);
                    } while (crs_latest.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (crs_latest != null) {
                    try {
                        crs_latest.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sentListed;

    }

    public List<Message> getMessagesPage(String groupName, Integer rowOffset) {
        int rowlimit = 20;
        List<Message> Mailboxs = new ArrayList<>();
        try {

            String select = "select  * from message"
                    + " where "
                    + "group_id" + "= " +
                    quote(groupName)
                    + " ORDER BY creation_time DESC"
                    + " LIMIT " + rowlimit + " OFFSET " + rowOffset;

            Mailboxs = queryMessages(select);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Mailboxs;

    }

    public List<Message> getMessagesInTimeRange(String groupName, Long rangeStart, Long rangeEnd) {
        List<Message> Mailboxs = new ArrayList<>();
        try {

            rangeStart -= 10;
            rangeEnd += 10;
            String select = "select  * from message"
                    + " where "
                    + "group_id" + "= " +
                    quote(groupName)
                    + " AND creation_time BETWEEN "
                    + rangeStart + " AND " + rangeEnd
                    + " ORDER BY creation_time ASC";


            Mailboxs = queryMessages(select);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Mailboxs;

    }

    public List<Message> getMessagesByGroup(String groupName) {
        List<Message> Mailboxs = new ArrayList<>();
        try {

            String select = "select  * from message"
                    + " where "
                    + "group_id" + "= " +
                    quote(groupName);

            Mailboxs = queryMessages(select);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Mailboxs;

    }


    public Message getMessageById(int messageId) {
        Message mailBox = null;
        String select = "select * from  message  where message_id  =  " +
                messageId;


        Cursor crsr = null;
        try {
            mailBox = new Message();
            // Executes and returns a Cursor for the select
            crsr = readDb.rawQuery(select, null);
            if (crsr != null && crsr.moveToFirst()) {
                do {
                    mailBox.localId = crsr.getInt(0);
                    mailBox.serverId = crsr.getInt(1);
                    mailBox.senderId = crsr.getString(2);
                    mailBox.kind = crsr.getInt(3);
                    mailBox.body = crsr.getString(4);
                    mailBox.priority = crsr.getInt(5);
                    mailBox.restricted = crsr.getInt(6);
                    mailBox.ack = crsr.getInt(7);
                    mailBox.expiryMinutes = crsr.getInt(8);
                    mailBox.expiry = crsr.getLong(9);
                    mailBox.scheduleStatus = crsr.getInt(10);
                    mailBox.scheduleTime = crsr.getLong(11);
                    mailBox.subject = crsr.getString(12);
                    mailBox.setTimestamp(crsr.getLong(13));
                    mailBox.modified = crsr.getLong(14);
                    mailBox.sendStatus = crsr.getInt(15);
                    mailBox.bodyPartCount = crsr.getInt(16);
                    mailBox.rank = crsr.getInt(17);
                    mailBox.version = crsr.getString(18);
                    mailBox.fromThisDevice = crsr.getInt(19);
                    mailBox.threadId = crsr.getString(20);
                    mailBox.groupId = crsr.getString(21);
                    mailBox.clientParams = crsr.getString(22);
                    mailBox.tries = crsr.getInt(23);

                } while (crsr.moveToNext());

            } else {
                // no message with this id
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;

        } finally {
            if (crsr != null) {
                try {
                    crsr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mailBox;


    }

    public Message getMessage(int messageId, boolean byMessageId) {
        List<Message> mailBoxs = null;
        String select = "select * from  message  where " + (!byMessageId ? "server_msgid" : "message_id") + "  =  " +
                messageId;
        mailBoxs = queryMessages(select);


        Message mailBox = mailBoxs.size() > 0 ? mailBoxs.get(0) : null;


        return mailBox;


    }

    public Message getLatestMessageInGroup(String groupName) {


        String select = "SELECT * FROM  message WHERE group_id= " +
                quote(groupName) + " and "
                + "creation_time" + "=" + getLatestCreationTime(groupName);

        Cursor crsLatestmessage = readDb.rawQuery(select, null);
        Message mailBox = null;
        try {
            if (crsLatestmessage != null && crsLatestmessage.moveToFirst()) {

                do {
                    mailBox = new Message();
                    mailBox.localId = crsLatestmessage.getInt(0);
                    mailBox.serverId = crsLatestmessage.getInt(1);
                    mailBox.senderId = crsLatestmessage.getString(2);
                    mailBox.kind = crsLatestmessage.getInt(3);
                    mailBox.body = crsLatestmessage.getString(4);
                    mailBox.priority = crsLatestmessage.getInt(5);
                    mailBox.restricted = crsLatestmessage.getInt(6);
                    mailBox.ack = crsLatestmessage.getInt(7);
                    mailBox.expiryMinutes = crsLatestmessage.getInt(8);
                    mailBox.expiry = crsLatestmessage.getLong(9);
                    mailBox.scheduleStatus = crsLatestmessage.getInt(10);
                    mailBox.scheduleTime = crsLatestmessage.getLong(11);
                    mailBox.subject = crsLatestmessage.getString(12);
                    mailBox.setTimestamp(crsLatestmessage.getLong(13));
                    mailBox.modified = crsLatestmessage.getLong(14);
                    mailBox.sendStatus = crsLatestmessage.getInt(15);
                    mailBox.bodyPartCount = crsLatestmessage.getInt(16);
                    mailBox.rank = crsLatestmessage.getInt(17);
                    mailBox.version = crsLatestmessage.getString(18);
                    mailBox.fromThisDevice = crsLatestmessage.getInt(19);
                    mailBox.threadId = crsLatestmessage.getString(20);
                    mailBox.groupId = crsLatestmessage.getString(21);
                    mailBox.clientParams = crsLatestmessage.getString(22);
                    mailBox.tries = crsLatestmessage.getInt(23);

                } while (crsLatestmessage.moveToNext());

            }
            return mailBox;
        } catch (Exception e) {
            e.printStackTrace();
            return mailBox;
        } finally {
            if (crsLatestmessage != null) crsLatestmessage.close();
        }

    }


    /*
     * Looks through the ten newest messages of the group and returns the first one that was
     * sent by the given sender or whose schedule time has already passed.
     */
    public Message findMessageBySender(String groupName, String sender) {


        String select = "SELECT * FROM  message WHERE " +
                "group_id" + "= " +
                quote(groupName) + " and "
                + "delete_status" + " < 1 ORDER BY "
                + "creation_time" + " DESC LIMIT 10";

        Cursor crsLatestmessage = readDb.rawQuery(select, null);
        Message mailBox = null;
        try {
            if (crsLatestmessage != null && crsLatestmessage.moveToFirst()) {

                do {
                    if (crsLatestmessage.getString(2).equals(sender)) {
                        mailBox = new Message();
                        mailBox.localId = crsLatestmessage.getInt(0);
                        mailBox.serverId = crsLatestmessage.getInt(1);
                        mailBox.senderId = crsLatestmessage.getString(2);
                        mailBox.kind = crsLatestmessage.getInt(3);
                        mailBox.body = crsLatestmessage.getString(4);
                        mailBox.priority = crsLatestmessage.getInt(5);
                        mailBox.restricted = crsLatestmessage.getInt(6);
                        mailBox.ack = crsLatestmessage.getInt(7);
                        mailBox.expiryMinutes = crsLatestmessage.getInt(8);
                        mailBox.expiry = crsLatestmessage.getLong(9);
                        mailBox.scheduleStatus = crsLatestmessage.getInt(10);
                        mailBox.scheduleTime = crsLatestmessage.getLong(11);
                        mailBox.subject = crsLatestmessage.getString(12);
                        mailBox.setTimestamp(crsLatestmessage.getLong(13));
                        mailBox.modified = crsLatestmessage.getLong(14);
                        mailBox.sendStatus = crsLatestmessage.getInt(15);
                        mailBox.bodyPartCount = crsLatestmessage.getInt(16);
                        mailBox.rank = crsLatestmessage.getInt(17);
                        mailBox.version = crsLatestmessage.getString(18);
                        mailBox.fromThisDevice = crsLatestmessage.getInt(19);
                        mailBox.threadId = crsLatestmessage.getString(20);
                        mailBox.groupId = crsLatestmessage.getString(21);
                        mailBox.clientParams = crsLatestmessage.getString(22);
                        mailBox.tries = crsLatestmessage.getInt(23);

                        break;
                    }
                    else if (crsLatestmessage.getLong(11) < System.currentTimeMillis()) {
                        mailBox = new Message();
                        mailBox.localId = crsLatestmessage.getInt(0);
                        mailBox.serverId = crsLatestmessage.getInt(1);
                        mailBox.senderId = crsLatestmessage.getString(2);
                        mailBox.kind = crsLatestmessage.getInt(3);
                        mailBox.body = crsLatestmessage.getString(4);
                        mailBox.priority = crsLatestmessage.getInt(5);
                        mailBox.restricted = crsLatestmessage.getInt(6);
                        mailBox.ack = crsLatestmessage.getInt(7);
                        mailBox.expiryMinutes = crsLatestmessage.getInt(8);
                        mailBox.expiry = crsLatestmessage.getLong(9);
                        mailBox.scheduleStatus = crsLatestmessage.getInt(10);
                        mailBox.scheduleTime = crsLatestmessage.getLong(11);
                        mailBox.subject = crsLatestmessage.getString(12);
                        mailBox.setTimestamp(crsLatestmessage.getLong(13));
                        mailBox.modified = crsLatestmessage.getLong(14);
                        mailBox.sendStatus = crsLatestmessage.getInt(15);
                        mailBox.bodyPartCount = crsLatestmessage.getInt(16);
                        mailBox.rank = crsLatestmessage.getInt(17);
                        mailBox.version = crsLatestmessage.getString(18);
                        mailBox.fromThisDevice = crsLatestmessage.getInt(19);
                        mailBox.threadId = crsLatestmessage.getString(20);
                        mailBox.groupId = crsLatestmessage.getString(21);
                        mailBox.clientParams = crsLatestmessage.getString(22);
                        mailBox.tries = crsLatestmessage.getInt(23);

                        break;
                    }
                } while (crsLatestmessage.moveToNext());

            }
            return mailBox;
        } catch (Exception e) {
            e.printStackTrace();
            return mailBox;
        } finally {
            if (crsLatestmessage != null) crsLatestmessage.close();
        }

    }


    public int updateMessageRecord(Message message) {

        ContentValues values = new ContentValues();
        values.put("server_msgid", message.serverId);
        values.put("msg_from", message.senderId);
        values.put("msg_type", message.kind);
        values.put("priority", message.priority);
        values.put("msg_subject", message.subject);
        values.put("creation_time", message.timestamp);
        values.put("last_update_time", message.modified);
        values.put("send_status", message.sendStatus);
        values.put("delete_status", message.rank);
        values.put("group_id", message.threadId);
        values.put("group_name", message.groupId);
        values.put("client_params", message.clientParams);
        values.put("no_of_tries", message.bodyPartCount);

        int rowID = 0;
        try {

            rowID = writeDb.update("message", values, "server_msgid" + " = ?",
                    new String[]{String.valueOf(message.serverId)});

        } catch (Exception e) {
            Log.e("message", "Error while updating data");

        }
        return rowID;
    }

    public Long getLatestCreationTime(String groupName) {

        String selectlatest = "SELECT MAX(creation_time) FROM  message WHERE group_id= " +
                quote(groupName) + " and "
                + "delete_status" + " < 1";
        Cursor crsLatestmessage = readDb.rawQuery(selectlatest, null);
        Long latestCreationTime = null;
        if (crsLatestmessage != null && crsLatestmessage.moveToFirst()) {

            do {
                latestCreationTime = crsLatestmessage.getLong(0);

            } while (crsLatestmessage.moveToNext());
            if (crsLatestmessage != null)
                try {
                    crsLatestmessage.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return latestCreationTime;
    }

    public List<Message> getLatestMessagePerGroup() {
        List<Message> sentListed = null;
        try {
            Cursor crs_latest = null;
            sentListed = new ArrayList<>();
            String select = "SELECT m1.* FROM message m1 JOIN (SELECT group_id, MAX(creation_time) creation_time FROM message WHERE delete_status < 1  " +
                    "GROUP BY group_id) m2 ON m1.group_id= m2.group_id " +
                    "AND m1.creation_time= m2.creation_time ORDER BY creation_time DESC";
            try {

                crs_latest = readDb.rawQuery(select, null);

                if (crs_latest != null && crs_latest.moveToFirst()) {

                    do {
                        Message mailBox = new Message();
                        mailBox.localId = crs_latest.getInt(0);

                        mailBox.serverId = crs_latest.getInt(1);
                        mailBox.senderId = crs_latest.getString(2);
                        mailBox.kind = crs_latest.getInt(3);
                        mailBox.body = crs_latest.getString(4);
                        mailBox.priority = crs_latest.getInt(5);
                        mailBox.restricted = crs_latest.getInt(6);
                        mailBox.ack = crs_latest.getInt(7);
                        mailBox.expiryMinutes = crs_latest.getInt(8);
                        mailBox.expiry = crs_latest.getLong(9);
                        mailBox.scheduleStatus = crs_latest.getInt(10);
                        mailBox.scheduleTime = crs_latest.getLong(11);
                        mailBox.subject = crs_latest.getString(12);
                        mailBox.setTimestamp(crs_latest.getLong(13));
                        mailBox.modified = crs_latest.getLong(14);
                        mailBox.sendStatus = crs_latest.getInt(15);
                        mailBox.bodyPartCount = crs_latest.getInt(16);
                        mailBox.rank = crs_latest.getInt(17);
                        mailBox.version = crs_latest.getString(18);
                        mailBox.fromThisDevice = crs_latest.getInt(19);
                        mailBox.threadId = crs_latest.getString(20);
                        mailBox.groupId = crs_latest.getString(21);
                        mailBox.clientParams = crs_latest.getString(22);
                        mailBox.tries = crs_latest.getInt(23);

                        sentListed.add(mailBox);
                    } while (crs_latest.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (crs_latest != null) {
                    try {
                        crs_latest.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return sentListed;

    }

    public int countUnreadRecipients(String userId, String groupName) {

        int count = 0;
        Cursor crsCount = null;
        String count_un_read = "select message_id from message where group_id = " + quote(groupName) +
                "  and schedule_time <= " + System.currentTimeMillis() +
                "  and msg_type = " + Mailbox.TYPE_TEXT + "  and delete_status < 1  and msg_from != " + quote(userId);

        try {

            String group_query = "select COUNT( DISTINCT message_id) from recipient" +
                    " where (" + "rec_cashewnut_id" + "= " + quote(userId) + " and " +
                    "rec_read_status" + "= 0)" +
                    " and " + "message_id" + " in(" + count_un_read + ")";
            crsCount = readDb.rawQuery(group_query, null);


            if (crsCount != null && crsCount.moveToFirst()) {
                do {
                    count = crsCount.getInt(0);
                } while (crsCount.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        } finally {
            if (crsCount != null) {
                try {
                    crsCount.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return count;

    }

    public List<Integer> getAllMessageIds() {
        Cursor crs_latest = null;
        List<Integer> messageIds = new ArrayList<>();
        String select = "select message_id from message";
        try {

            crs_latest = readDb.rawQuery(select, null);

            if (crs_latest != null && crs_latest.moveToFirst()) {

                do {
                    messageIds.add(crs_latest.getInt(0));
                } while (crs_latest.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (crs_latest != null) {
                try {
                    crs_latest.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return messageIds;
    }

    public Long getEarliestCreationTime(String groupName) {

        String selectlatest = "SELECT min(creation_time) FROM  message WHERE group_id= " +
                quote(groupName);
        Cursor crsEarliestMessage = readDb.rawQuery(selectlatest, null);
        Long earliestCreationTime = null;
        if (crsEarliestMessage != null && crsEarliestMessage.moveToFirst()) {

            do {
                earliestCreationTime = crsEarliestMessage.getLong(0);

            } while (crsEarliestMessage.moveToNext());
            if (crsEarliestMessage != null)
                try {
                    crsEarliestMessage.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return earliestCreationTime;
    }

    public int updateGroupName(String groupName, String serverId) {
        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        values.put("group_id", groupName);

        int rowID = 0;
        try {

            rowID = writeDb.update("message", values,
                    "server_msgid" + " = ?", new String[]{serverId});

        } catch (Exception e) {
            Log.e("Updating mesage", "Error while updating data");

        }
        return rowID;
    }

    public int deleteAllMessages() {
        return writeDb.delete("message", null, null);
    }

    public int countScheduledInGroup(String groupName) {
        Cursor crsCount = null;
        int count = 0;
        try {
            String count_un_read = "select count(message_id) from message where schedule_time <= '"
                    + System.currentTimeMillis() + "' and group_id= " + quote(groupName);


            crsCount = readDb.rawQuery(count_un_read, null);

            if (crsCount != null && crsCount.moveToFirst()) {
                do {
                    count = crsCount.getInt(0);
                } while (crsCount.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (crsCount != null) {
                try {
                    crsCount.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }

    public int countUnreadForOthers(String cashewnutId) {

        int count = 0;
        Cursor crsCount = null;

        String count_un_read = "select message_id from message" +
                " where schedule_time <= " + System.currentTimeMillis() +
                "  and msg_type = " + Mailbox.TYPE_TEXT +
                "  and delete_status < 1  and msg_from != " + quote(cashewnutId);

        String group_query = "select COUNT( DISTINCT message_id) from recipient" +
                " where (" + "rec_cashewnut_id" + "= " + quote(cashewnutId) + " and " +
                "rec_read_status" + "= 0)" +
                " and " + "message_id" + " in(" + count_un_read + ")";

        try {
            crsCount = readDb.rawQuery(group_query, null);

            if (crsCount != null && crsCount.moveToFirst()) {
                do {
                    count = crsCount.getInt(0);
                } while (crsCount.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        } finally {
            if (crsCount != null) {
                try {
                    crsCount.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return count;

    }

    public Cursor getDeletedMessages() {

        Cursor crsCount = null;
        String query = "select  * from message"
                + " where " + "delete_status" + " > 0 ";
        try {
            crsCount = readDb.rawQuery(query, null);

        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return crsCount;

    }

    public int countServerMessages() {
        int count = 0;
        try {
            Cursor crsCount = readDb.rawQuery("select count( DISTINCT server_msgid ) from message  where server_msgid > 0   and delete_status < 1",
                    null);
            crsCount.moveToFirst();
            count = crsCount.getInt(0);
            crsCount.close();
        } catch (Exception e) {
            e.getStackTrace();
        }
        return count;
    }

    public Cursor getExpiringMessages(String myCashewnutId) {

        Cursor crsExpiring = null;
        try {

            String select = "select  * from message"
                    + " where " + "expiry_time" + " > -1"
                    + " and " + "expiry_minuts" + " > -1"
                    + " and " + "msg_from" + "  NOT LIKE " +
                    quote(myCashewnutId);
            crsExpiring = readDb.rawQuery(select, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return crsExpiring;

    }

    public List<Message> queryMessages(String select) {
        Cursor crs_latest = null;
        List<Message> Mailboxs = new ArrayList<>();
        try {


            try {

                crs_latest = readDb.rawQuery(select, null);

                if (crs_latest != null && crs_latest.moveToFirst()) {

                    do {
                        Message mailBox = new Message();
                        mailBox.localId = crs_latest.getInt(0);
                        mailBox.serverId = crs_latest.getInt(1);
                        mailBox.senderId = crs_latest.getString(2);
                        mailBox.kind = crs_latest.getInt(3);
                        mailBox.body = crs_latest.getString(4);
                        mailBox.priority = crs_latest.getInt(5);
                        mailBox.restricted = crs_latest.getInt(6);
                        mailBox.ack = crs_latest.getInt(7);
                        mailBox.expiryMinutes = crs_latest.getInt(8);
                        mailBox.expiry = crs_latest.getLong(9);
                        mailBox.scheduleStatus = crs_latest.getInt(10);
                        mailBox.scheduleTime = crs_latest.getLong(11);
                        mailBox.subject = crs_latest.getString(12);
                        mailBox.setTimestamp(crs_latest.getLong(13));
                        mailBox.modified = crs_latest.getLong(14);
                        mailBox.sendStatus = crs_latest.getInt(15);
                        mailBox.bodyPartCount = crs_latest.getInt(16);
                        mailBox.rank = crs_latest.getInt(17);
                        mailBox.version = crs_latest.getString(18);
                        mailBox.fromThisDevice = crs_latest.getInt(19);
                        mailBox.threadId = crs_latest.getString(20);
                        mailBox.groupId = crs_latest.getString(21);
                        mailBox.clientParams = crs_latest.getString(22);
                        mailBox.tries = crs_latest.getInt(23);

                        Mailboxs.add(mailBox);
                    } while (crs_latest.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (crs_latest != null) {
                    try {
                        crs_latest.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Mailboxs;
    }

    public long getLastServerMessageId(String cashewnutMyId) {
        try {

            String select ="SELECT  * FROM  message"
                    + "  where server_msgid  =  (SELECT MAX(" + "server_msgid" + ") FROM "
                    + "message" + "  where " + "msg_from" + " != " + quote(cashewnutMyId) + " )";
            List<Message> messages = queryMessages(select);
            if(messages.size() > 0) return messages.get(0).serverId;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


}
