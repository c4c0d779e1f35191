/*
 * Stores and reads rows of the recipient table, each holding a local id, a message id, a recipient
 * id string and read, ack and delete status. One shared instance, built on first use, opens a
 * writable and a readable handle once and reuses them. insertRecipients writes one row per JSON
 * array element inside a single transaction. The query methods return open cursors that the caller
 * must close. The get methods read those cursors into Attachment2 objects by column position and
 * then close them. Reads use the same column order that the insert binds.
 */
package net.torrevex.partner.assam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;

import org.json.JSONArray;
import org.json.JSONException;

public final class RecipientMapper extends DatabaseHelper {

	/**
	 * Set on the first getInstance call; stays null if the constructor throws, so getInstance can
	 * then return null.
	 */
	private static RecipientMapper instance = null;

	public SQLiteDatabase writer = null;
	private SQLiteDatabase reader = null;

	/**
	 * Both handles are opened here and kept for the life of the object: every read goes through
	 * reader and every write through writer.
	 */
	public RecipientMapper(final Context context) {
		super(context, DatabaseSchema.appName);

		writer = getWritableDatabase();
		reader = getReadableDatabase();
	}

	public static RecipientMapper getInstance() {

		if (instance == null) {

			try {
				instance = new RecipientMapper(CashewnutApplication.appContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Changes only the read and ack status of the row with the given rec_local_id. Returns the
	 * number of rows changed, which is 0 when no row matches or when the update throws.
	 */
	public int updateStatus(Attachment2 recient, int _recipLocalID) {
		int count = 0;

		ContentValues values = new ContentValues();

		values.put("rec_read_status",
				recient.readStatus);
		values.put("rec_ack_status",
				recient.ackStatus);

		try {
			count = writer.update("recipient",
					values, "rec_local_id = ?",
					new String[] { String.valueOf(_recipLocalID) });

		} catch (Exception e) {
			Log.e("UserProfileMapper", "Error while updating data");
		}
		return count;
	}

	/**
	 * Returns an open cursor over the rows that match both the message id and the recipient id, or
	 * null if the query throws; the caller must close it.
	 */
	public Cursor queryByMessageAndCashewnutId(int _rec_message_id,
			String _rec_cashewnut_id) {
		Cursor c = null;
		String sql = "select * from  recipient  where message_id  =  "
				+ _rec_message_id + " AND rec_cashewnut_id = ?";
		try {
			c = reader.rawQuery(sql, new String[] { String.valueOf(_rec_cashewnut_id) });
		} catch (Exception e) {

			e.printStackTrace();
		}

		return c;
	}
	
	/**
	 * Returns the column 0 value of every row for the message. The vector is empty when there are
	 * none and null if reading throws; the cursor is closed in every case.
	 */
	public Vector<Integer> getLocalIdsByMessage(int localID) {
		Vector<Integer> conversion = null;

		String sqlSelect = "select * from  recipient  where message_id  =  "
				+ localID;
		Cursor cr = reader.rawQuery(sqlSelect, null);

		try 
		{
			conversion = new Vector<Integer>();
			if (cr.moveToFirst()) 
			{
				do 
				{
					// Column 0 is the first table column, which the insert leaves unbound, so this
					// reads the local id.
					conversion.addElement(cr.getInt(0));
				} while (cr.moveToNext());
			}

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}

		finally 
		{
			if (cr  != null) 
			{
				try
				{
					cr.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return conversion;
	}
	
	/**
	 * For each array element it binds the message id, the element's string as the recipient id,
	 * STATE_READ and STATE_NONE. For example, ["a","b"] with message 7 gives two rows for message
	 * 7. A JSONException stops the loop before success is marked, so none of that call's rows are
	 * kept.
	 */
	public void insertRecipients(JSONArray _jsonArray, Integer _messageLocalID) {
		SQLiteStatement stmt = writer.compileStatement("INSERT INTO "
				+ "recipient" + " VALUES (?,?,?,?,?,?);");
		try {
			writer.beginTransaction();
			for (int i = 0; i < _jsonArray.length(); i++) {
				// A fresh default object, used only so its deleteStatus default can be bound to column
				// 6.
				Attachment2 recipient = new Attachment2();
				// column 1 (local id) stays unbound
				stmt.clearBindings();
				stmt.bindLong(2, _messageLocalID);
				stmt.bindString(3,
						_jsonArray.getString(i));
				stmt.bindLong(4, Mailbox.STATE_READ);
				stmt.bindLong(5, Mailbox.STATE_NONE);
				stmt.bindLong(6,
						recipient.deleteStatus);

				stmt.execute();

			}
			// The transaction is marked successful only when every row is inserted; otherwise it is
			// rolled back when it ends.
			writer.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			writer.endTransaction();
		}

	}
	
	/**
	 * Removes every recipient row and returns how many were deleted.
	 */
	public int deleteAll()
	{
		return writer.delete("recipient", null, null);
	}
	/**
	 * Returns an open cursor for one local id, or null if the query throws; the caller must close
	 * it.
	 */
	public Cursor queryByLocalId(int _recipLocalID) {
		Cursor c = null;
		String sql = "select * from  recipient  where rec_local_id  =  "
				+ _recipLocalID;
		try {
			c = reader.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * If no row matches, returns the object built around a new Mailbox with its defaults. If
	 * several rows match, the last one's values remain. A null cursor throws inside the inner try
	 * and is caught there, so null is returned only if building the objects throws.
	 */
	public Attachment2 getRecipient(int _recipLocalID) {
		try {
			Cursor cr = queryByLocalId(_recipLocalID);

			{

				Mailbox mailbox = new Mailbox();

				Attachment2 recipient = new Attachment2(mailbox);

				try {
					if (cr.moveToFirst()) {
						do {

							// Columns are read by position: local id, message id, recipient id,
							// read, ack and delete status.
							recipient.localId = cr.getInt(0);
							recipient.messageId = cr.getInt(1);
							recipient.cashewnutId = cr.getString(2);
							recipient.readStatus = cr.getInt(3);
							recipient.ackStatus = cr.getInt(4);
							recipient.deleteStatus = cr.getInt(5);

						} while (cr.moveToNext());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				finally {
					if (cr != null) {
						try {
							cr.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return recipient;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}


	/**
	 * Returns an open cursor over all rows of one message, or null if the query throws; the caller
	 * must close it.
	 */
	public Cursor queryByMessageId(int _msgID) {
		Cursor c = null;
		String sql = "select * from  recipient  where message_id  =  "
				+ _msgID;
		try {
			c = reader.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();

		}

		return c;
	}
	
	/**
	 * Builds a new Attachment2 per row. A null cursor or no rows gives an empty vector. A failure
	 * partway through keeps the objects already added.
	 */
	public Vector<Attachment2> getRecipientsByMessageId(int _msgID) {
		Vector<Attachment2> recipientsList=null;
		Cursor cr;
		try {
			cr = queryByMessageId(_msgID);

			{
				
				recipientsList=new Vector<Attachment2>();

				try {
					if (cr.moveToFirst()) {
						do {
							Attachment2 recipient=new Attachment2();
							recipient.localId = cr.getInt(0);
							recipient.messageId = cr.getInt(1);
							recipient.cashewnutId = cr.getString(2);
							recipient.readStatus = cr.getInt(3);
							recipient.ackStatus = cr.getInt(4);
							recipient.deleteStatus = cr.getInt(5);
							recipientsList.addElement(recipient);

						} while (cr.moveToNext());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				finally {
					if (cr != null) {
						try {
							cr.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return recipientsList;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return recipientsList;
		}

	}

}
