/*
 * Static helpers that write and read rows of the recipient table through the RecipientMapper
 * singleton. insertRecipients stores every recipient of a Mailbox against one message id inside a
 * single transaction. The read methods either walk a Cursor the mapper returns or hand straight
 * off to a mapper method. They catch any exception, print it and return a fallback: 0, null, or
 * whatever the vector holds so far.
 */
package net.torrevex.partner.assam.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Vector;

import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Mailbox;

public final class RecipientQueries {


    /**
     * Writes one row per element of mailbox.recipients, each carrying m_id as message_id; an empty
     * vector commits a transaction with no inserts.
     */
    public static void insertRecipients(Mailbox mailbox, int m_id){

        RecipientMapper rm = RecipientMapper.getInstance();

        Vector<Attachment2> recipients = mailbox.recipients;

        // rec_local_id (column 1) is left unbound so it autoincrements
        SQLiteStatement statement = rm.database.compileStatement("INSERT INTO recipient VALUES (?,?,?,?,?,?);");
        // All rows go in under one transaction; an exception before setTransactionSuccessful
        // rolls it back when endTransaction runs.
        rm.database.beginTransaction();
        try {
        for (int i = 0; i < recipients.size(); i++) {
            Attachment2 recipient = recipients.elementAt(i);
            statement.clearBindings();
            // Parameter indexes 2 to 6 follow the recipient table order: message_id,
            // rec_cashewnut_id, then the read, ack and delete statuses.
            statement.bindLong(2, m_id);
            statement.bindString(3, recipient.cashewnutId);
            statement.bindLong(4, recipient.readStatus);
            statement.bindLong(5, recipient.ackStatus);
            statement.bindLong(6, recipient.deleteStatus);
            statement.execute();
        }
        rm.database.setTransactionSuccessful();
        } finally {
        rm.database.endTransaction();
        }
    }




    /**
     * Returns column 3 of the first row matched by message id and cashewnut id; no matching row, a
     * null cursor or any exception leaves the result at 0.
     */
    public static int getRecipientStatus(int mail_cashew_local_id, String cashew){

        RecipientMapper rm = RecipientMapper.getInstance();

        Cursor c = rm.queryByMessageAndCashewnutId(mail_cashew_local_id, cashew);

        int status=0;
        try {
            if (c != null && c.moveToFirst())
                status = c.getInt(3);
            c.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return status;
    }


    public static Attachment2 getMessage(int local_id){

        RecipientMapper rm = RecipientMapper.getInstance();

        Attachment2 res = null;

        try{

            res = rm.getRecipient(local_id);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public static Vector<Integer> getMessageIds(int group_id){

        RecipientMapper rm = RecipientMapper.getInstance();

        Vector<Integer> res = null;

        try{

            res = rm.getLocalIdsByMessage(group_id);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }




    /**
     * Collects column 2 of every row the mapper returns for msg_id, in cursor order; with no rows
     * the vector is empty, and an exception returns the values read before it.
     */
    public static Vector<String> getGroupMembers(int msg_id){

        RecipientMapper rm = RecipientMapper.getInstance();

        Cursor c = rm.queryByMessageId(msg_id);

        Vector<String> res = new Vector<String>();

        try {

            if (c.moveToFirst()) {

                do {
                    res.add(c.getString(2));
                } while (c.moveToNext());

            }
            c.close();

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return res;
    }

}
