/*
 * Maps e-mail addresses to contact request IDs, a server-side name, a Cashew ID and a per-address
 * status in table_email_id, through a lazily created singleton. The constructor opens the read and
 * write handles that all methods share. Lists come from queryEmails, which maps each row by column
 * position, while the single-ID lookups return the first match or an empty string.
 */
package net.torrevex.partner.assam.contacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.contacts.model.ContactRecord;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;

public final class EmailDb extends DatabaseHelper
{
	private static EmailDb instance;
	/**
	 * Set once in the constructor; every method on the singleton shares them.
	 */
	SQLiteDatabase writeDb = null;
	SQLiteDatabase readDb = null;

	private EmailDb(Context p_context)
	{
		super(p_context, DatabaseSchema.appName);
		writeDb = getWritableDatabase();
		readDb = getReadableDatabase();
	}
	
	/**
	 * Returns null when construction throws, and a later call retries.
	 */
	public static EmailDb getInstance()
	{
		if(null == instance)
		{
			try
			{
				instance = new EmailDb(CashewnutApplication.appContext);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	/**
	 * Returns the new row ID, or -1 when the insert fails.
	 */
	public final long insertEmail(ContactRecord email)
	{
		ContentValues cv = new ContentValues();
		cv.put("email_id", email.emailId);
		cv.put("contact_request_id", email.contactRequestId);
		cv.put("server_cashew_name", email.serverCashewName);
		cv.put("cashew_id", email.cashewId);
		cv.put("individual_status", email.individualStatus);
		
		long rowId = -1;
		try 
		{
			rowId = writeDb.insert("table_email_id", null, cv);
		} 
		catch (Exception e) 
		{
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		return rowId;
	}
	
	public final Vector<ContactRecord> findByEmail(String email)
	{
		String findEmailQuery = "select * from  table_email_id  where email_id  =  ? ";
		// Never null, because queryEmails builds its Vector before querying; an empty Vector
		// covers both no match and a failed query.
		Vector<ContactRecord> v = queryEmails(findEmailQuery, new String[] {email});
		return v;
	}
	
	/**
	 * Returns the first distinct contact_request_id for the address. "" is returned both when
	 * nothing matches and when the query throws, so callers cannot tell those cases apart.
	 */
	public final String getRequestIdByEmail(String email)
	{
		Cursor cursor = null;
		
		try 
		{
			String query = "select DISTINCT contact_request_id from  table_email_id  where email_id  =  ?";
			cursor = readDb.rawQuery(query, new String[] {email});
			if(null != cursor && cursor.moveToFirst())
			{
				do
				{
					String reqId = cursor.getString(0);
					return reqId;
				}while (cursor.moveToNext());
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				if(null != cursor)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}	
	
	// Updates the row of this Cashew ID and e-mail address.
	public final int updateEmail(ContactRecord request)
	{
		ContentValues cv = new ContentValues();
		cv.put("email_id", request.emailId);
		cv.put("contact_request_id", request.contactRequestId);
		cv.put("server_cashew_name", request.serverCashewName);
		cv.put("cashew_id", request.cashewId);
		cv.put("individual_status", request.individualStatus);
		
		// Stays 0 when no row has both IDs or the update throws; otherwise it holds the number of
		// rows rewritten.
		int update = 0;
		try 
		{
			// The WHERE values come from the same record that supplies the new values, so the two
			// key columns are rewritten with what they already hold.
			update = writeDb.update("table_email_id", cv, "cashew_id = ? AND email_id = ?",
					new String[] {request.cashewId, request.emailId});
		}
		catch (Exception e) 
		{
			Log.e("ContactsMapper", "Error while updating data");
		}
		return update;
	}
	
	public final Vector<ContactRecord> findByCashewId(String id)
	{
		String findEmailQuery = "select * from  table_email_id  where cashew_id  =  ? ";
		// Same mapping as findByEmail, keyed on cashew_id instead.
		Vector<ContactRecord> v = queryEmails(findEmailQuery, new String[] {id});
		return v;
	}
	
	/**
	 * Like getRequestIdByEmail but without DISTINCT; the first row's request ID, or "" on no match
	 * or failure.
	 */
	public final String getRequestIdByCashewId(String cashewId)
	{
		Cursor cursor = null;
		try 
		{
			String query = "select contact_request_id from  table_email_id  where cashew_id  =  ?";
			cursor = readDb.rawQuery(query, new String[] {cashewId});
			if(null != cursor && cursor.moveToFirst())
			{
				do
				{
					String requestId = cursor.getString(0);
					return requestId;
				}while (cursor.moveToNext());
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try {
				if(null != cursor)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	/**
	 * Public entry point for arbitrary SQL; the query must return the table's column layout,
	 * because rows are mapped by position.
	 */
	public final Vector<ContactRecord> queryEmails(String query)
	{
		return queryEmails(query, null);
	}
	
	private Vector<ContactRecord> queryEmails(String query, String[] selectionArgs)
	{
		Cursor cursor = null;
        Vector<ContactRecord> v = new Vector<ContactRecord>();
		try 
		{
			cursor = readDb.rawQuery(query, selectionArgs);
			
			if (cursor != null && cursor.moveToFirst()) {
		     do {
		    	 ContactRecord email = new ContactRecord();
				 // Columns 1 to 5 are read by index from select *; column 0 is not mapped.
				 email.contactRequestId = cursor.getString(2);
				 email.individualStatus = cursor.getInt(5);
				 email.cashewId = cursor.getString(4);
				 email.emailId = cursor.getString(1);
				 email.serverCashewName = cursor.getString(3);
				 v.add(email);	
			} while (cursor.moveToNext());
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				if(null != cursor)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return v;
	}
}
