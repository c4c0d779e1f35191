/*
 * Keeps contact requests as (contact_id, acceptance_status) rows in table_contact_request_master
 * behind a lazily created singleton. The constructor opens the instance-level read and write
 * handles that every method then uses. Lookups return a Vector of ContactRecord, and pending
 * requests come back as an open Cursor.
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

public final class ContactRequestDb extends DatabaseHelper
{
	private static ContactRequestDb instance;
	/**
	 * Opened once in the constructor; every method on the singleton shares them.
	 */
	SQLiteDatabase writeDb = null;
	SQLiteDatabase readDb = null;

	private ContactRequestDb(Context p_context)
	{
		super(p_context, DatabaseSchema.appName);
		writeDb = getWritableDatabase();
		readDb = getReadableDatabase();
	}
	
	/**
	 * Returns null when construction throws, and the next call retries.
	 */
	public static ContactRequestDb getInstance()
	{
		if(null == instance)
		{
			try
			{
				instance = new ContactRequestDb(CashewnutApplication.appContext);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	private Vector<ContactRecord> queryRequests(String query)
	{
		return queryRequests(query, null);
	}
	
	// Returns null if the query itself fails.
	private Vector<ContactRecord> queryRequests(String query, String[] selectionArgs)
	{
		Cursor cursor = null;
        Vector<ContactRecord> v = null;
		try 
		{
			cursor = readDb.rawQuery(query, selectionArgs);
            // Created only after rawQuery succeeds, so an empty Vector means no match while null
            // means the query failed.
            v = new Vector<ContactRecord>();
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					ContactRecord request = new ContactRecord();
					// Reads columns 1 and 2 by position from select *; other columns are ignored.
					request.acceptanceStatus = cursor.getInt(2);
					request.contactId = cursor.getString(1);
					v.add(request);
				} while (cursor.moveToNext());	
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if(cursor!=null)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return v;
	}
	
	/**
	 * Matches rows on value, not on request.contactId, so passing a different contactId in the
	 * record changes the stored key. Returns the row count, or 0 on no match or failure.
	 */
	public final int updateRequest(ContactRecord request, String value)
	{
		ContentValues cv = new ContentValues();
		cv.put("contact_id", request.contactId);
		cv.put("acceptance_status", request.acceptanceStatus);
		
		int update = 0;
		try 
		{
			update = writeDb.update("table_contact_request_master", cv, "contact_id = ?", new String[] {String.valueOf(value)});
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("ContactsMapper", "Error while updating data");
		}
        
		return update;
	}
	
	/**
	 * Returns the new row ID, or -1 when the insert fails.
	 */
	public final long insertRequest(ContactRecord request)
	{
		ContentValues cv = new ContentValues();
		cv.put("contact_id", request.contactId);
		cv.put("acceptance_status", request.acceptanceStatus);
		
		long rowId = -1;
		try 
		{
			rowId = writeDb.insert("table_contact_request_master", null, cv);
		} 
		catch (Exception e) 
		{
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		return rowId;
	}
	
	public final Vector<ContactRecord> findRequestsByContactId(String cashewId)
	{
		String findContactRequestByCashewId = "select * from  table_contact_request_master  where contact_id  =  ?";
		// May be null if the query threw; see queryRequests.
		Vector<ContactRecord> v = queryRequests(findContactRequestByCashewId, new String[] {cashewId});
		return v;
	}
	
	/**
	 * acceptance_status < 1 counts 0 and any negative value as pending, so a row with status 1 is
	 * left out. The caller closes the cursor, which is null on failure.
	 */
	public final Cursor getPendingRequests()
	{
		Cursor cursor = null;
		try 
		{
			String pendingRequesQuery = "SELECT  * FROM  table_contact_request_master WHERE acceptance_status < 1";
			cursor = readDb.rawQuery(pendingRequesQuery, null);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
}
