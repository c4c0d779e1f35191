/*
 * Stores and reads contact messages in table1_contact_message through one lazily created helper
 * whose static read and write handles all the static methods share. getInstance() must succeed
 * before any other method is used, because the constructor is the only place that opens those
 * handles and records the current account's ID. Status lookups return the first matching row's
 * message_status, or -1. The methods that return a Cursor leave closing it to the caller.
 * updateMessage() also posts CONTACT_CHANGED on the EventBus so listeners can refresh.
 */
package net.torrevex.partner.assam.contacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;
import net.torrevex.partner.assam.util.EventBus;

public final class ContactMessageDb extends DatabaseHelper
{
	/**
	 * Set only by getInstance(), which also fills the static fields below as a side effect of
	 * construction.
	 */
	private static ContactMessageDb instance;
	
	/**
	 * Static so the static methods can reach them; they stay null until the first successful
	 * construction.
	 */
	static SQLiteDatabase writeDb = null;
	static SQLiteDatabase readDb = null;
	
	/**
	 * Read once at construction, so a later account change is not seen here;
	 * getPendingMessagesFromOthers() uses it to leave out the user's own messages.
	 */
	private static String currentUserId = "";

	private ContactMessageDb(Context p_context)
	{
		super(p_context, DatabaseSchema.appName);
		writeDb = getWritableDatabase();
		readDb = getReadableDatabase();
		currentUserId = AccountMapper.getInstance().getAccount().cashewnutId;
	}
	
	/**
	 * Returns message_status of the first row whose message_to equals recipient, with no ORDER BY,
	 * so with several matches the row SQLite yields first decides; -1 when nothing matches or the
	 * query throws.
	 */
	public static int getStatusByRecipient(String recipient)
	{
		Cursor cursor = null;
		try 
		{
			String statusByRecipientQuery = "select message_status from table1_contact_message where message_to = ?";
			cursor = readDb.rawQuery(statusByRecipientQuery, new String[] {recipient});
			if(null != cursor && cursor.moveToFirst())
			{
				// The body returns on the first row, so the loop never advances; the finally block
				// still closes the cursor before the value leaves.
				do
				{
					int status = cursor.getInt(0);
					return status;
				}while (cursor.moveToNext());
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				if(null != cursor)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * byLocalId picks local_id or server_id as the key column, and value is matched against it.
	 * Returns the number of rows changed, which is 0 when nothing matched or the update threw.
	 */
	public static int updateMessage(ContactRequest message, String value, boolean byLocalId)
	{
		String fieldValue = "local_id";
		if(!byLocalId)
			fieldValue = "server_id";
		
		ContentValues cv = new ContentValues();
		cv.put("server_id", message.serverId);
		cv.put("message_from", message.sender);
		// Unlike insertMessage, this calls toString() on recipient, so a null recipient throws
		// here, outside the try.
		cv.put("message_to", message.recipient.toString());
		cv.put("message_type", message.contactType);
		cv.put("message_status", message.flags);
		cv.put("message_comments", message.comments);
		cv.put("creation_time", message.createdTime);
		cv.put("last_updated_time", message.updatedTime);
		cv.put("phone_number", message.key);
		cv.put("email_id", message.avatarUrl);
		cv.put("server_name", message.displayName);
		
		int update = 0;
		try 
		{
			// String.valueOf on a null value yields the text "null", which is then bound as the
			// key.
			update = writeDb.update("table1_contact_message", cv, fieldValue + " = ?", new String[] {String.valueOf(value)});
			// Posted whenever update() returns without throwing, including when 0 rows matched,
			// with the message wrapped as the single event argument.
			EventBus.getInstance().post(EventBus.CONTACT_CHANGED, new Object[]{message });
		}
		catch (Exception e) 
		{
			Log.e("ContactsMapper", "Error while updating data");
		}
		return update;
	}
	
	/**
	 * Writes every mapped field except local_id and returns the new row ID; -1 when the insert
	 * fails, either through SQLiteDatabase.insert's own -1 or through the catch.
	 */
	public static long insertMessage(ContactRequest message)
	{
		
		long rowId = -1;
		try 
		{
			ContentValues cv = new ContentValues();
			cv.put("server_id", message.serverId);
			cv.put("message_from", message.sender);
			cv.put("message_to", message.recipient);
			cv.put("message_type", message.contactType);
			cv.put("message_status", message.flags);
			cv.put("message_comments", message.comments);
			cv.put("creation_time", message.createdTime);
			cv.put("last_updated_time", message.updatedTime);
			cv.put("phone_number", message.key);
			cv.put("email_id", message.avatarUrl);
			cv.put("server_name", message.displayName);
			rowId = writeDb.insert("table1_contact_message", null, cv);

		} 
		catch (Exception e) 
		{
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		return rowId;
	}
	
	/**
	 * When construction throws, the trace is printed, null is returned and the next call tries
	 * again.
	 */
	public static ContactMessageDb getInstance()
	{
		if(null == instance)
		{
			try
			{
				instance = new ContactMessageDb(CashewnutApplication.appContext);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * The column name is concatenated into the SQL, but it can only be one of the two fixed names
	 * above; the lookup value itself stays a bound argument.
	 */
	public static ContactRequest findMessage(String value, boolean byLocalId)
	{
		String fieldValue = "local_id";
		if(!byLocalId)
			fieldValue = "server_id";
			
		String finTemplatesQUery = "select * from  table1_contact_message  where "+ fieldValue +"  =  ?";
		// queryMessage never returns null, so a missing row comes back as a ContactRequest with
		// default field values.
		ContactRequest message = queryMessage(finTemplatesQUery, new String[] {value});
		return message;
	}
	
	/**
	 * Same lookup as getStatusByRecipient but keyed on email_id; -1 when there is no match or on
	 * failure.
	 */
	public static int getStatusByEmail(String email)
	{
		Cursor cursor = null;
		try 
		{
			String query = "select message_status from table1_contact_message where email_id = ?";
			cursor = readDb.rawQuery(query, new String[] {email});
			if(null != cursor && cursor.moveToFirst())
			{
				do
				{
					int status = cursor.getInt(0);
					return status;
				}while (cursor.moveToNext());
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				if(null != cursor)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Returns each distinct (phone_number, email_id) pair among rows with status 0. For example,
	 * three pending rows that share one phone and e-mail give one row. The result is null if the
	 * query fails, and the caller must close the cursor.
	 */
	public static Cursor getPendingContacts()
	{
		Cursor cursor = null;
		try 
		{
			String query = new StringBuilder("select  DISTINCT phone_number,email_id from table1_contact_message where message_status = 0")
                    .toString();
			cursor = readDb.rawQuery(query, null);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return cursor;
	}
	
	/**
	 * Same lookup keyed on phone_number; the first row's status or -1.
	 */
	public static int getStatusByPhone(String phone)
	{
		Cursor cursor = null;
		try 
		{
			String query = "select message_status from table1_contact_message where phone_number = ?";
			cursor = readDb.rawQuery(query, new String[] {phone});
			if(null != cursor && cursor.moveToFirst())
			{
				do
				{
					int status = cursor.getInt(0);
					return status;
				}while (cursor.moveToNext());
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				if(null != cursor)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Rows with status 0 whose sender differs from the account ID captured at construction; the
	 * caller closes the cursor, which is null on failure.
	 */
	public static Cursor getPendingMessagesFromOthers()
	{
		Cursor cursor = null;
		try 
		{
			String query = "select  * from table1_contact_message where message_from != ? and message_status = 0";
			cursor = readDb.rawQuery(query, new String[] {currentUserId});
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Returns how many rows were removed; unlike most methods here, exceptions propagate to the
	 * caller.
	 */
	public static int deleteAllMessages()
	{
		return writeDb.delete("table1_contact_message", null, null);
	}
	
	public static int deleteMessageByServerId(String remoteId)
	{
		// Returns the number of rows deleted with this server_id, which is 0 when none match.
		return writeDb.delete("table1_contact_message", "server_id = ?", new String[]{String.valueOf(remoteId)});
	}
	
	private static ContactRequest queryMessage(String query)
	{
		return queryMessage(query, null);
	}
	
	// Fills the message from the matching rows; the last row wins.
	private static ContactRequest queryMessage(String query, String[] selectionArgs)
	{
		Cursor cursor = null;
		// Created before the query runs, so a failed query or an empty result still returns this
		// blank object.
		ContactRequest message = new ContactRequest();
		try 
		{
			// Fields are read by column position, so they depend on the column order that select *
			// returns for this table.
			cursor = readDb.rawQuery(query, selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					message.status = cursor.getInt(0);
					message.serverId = cursor.getString(1);
					message.sender = cursor.getString(2);
					message.recipient = cursor.getString(3);
					message.contactType = cursor.getInt(4);
					message.flags = cursor.getInt(5);
					message.comments = cursor.getString(6);
					message.createdTime = cursor.getLong(7);
					message.updatedTime = cursor.getLong(8);
					message.key = cursor.getString(9);
					message.avatarUrl = cursor.getString(10);
					message.displayName = cursor.getString(11);
			} while (cursor.moveToNext());
		}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally{
			try 
			{
				if(cursor!=null)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
		return message;
	}
}
