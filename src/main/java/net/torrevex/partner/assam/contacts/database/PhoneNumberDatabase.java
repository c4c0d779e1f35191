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

/**
 * Singleton over the app database; one writable and one readable handle are opened once in the
 * constructor and reused by every query.
 */
public final class PhoneNumberDatabase extends DatabaseHelper {

	private static PhoneNumberDatabase instance = null;

	SQLiteDatabase writableDb = null;  
	SQLiteDatabase readableDb = null;

	private PhoneNumberDatabase(Context ctx) {
		 super(ctx, DatabaseSchema.appName);
		 writableDb = this.getWritableDatabase();
		 readableDb = this.getReadableDatabase();
	}
	
	/**
	 * Lazily created and not synchronized. If construction throws, the error is only printed and
	 * null is returned, so callers must handle a null instance.
	 */
	public static PhoneNumberDatabase getInstance() {
		if(instance == null){
			try {
				instance = new PhoneNumberDatabase(CashewnutApplication.appContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return instance;
	}
	
	/**
	 * Insert the phone number record into the Phone Number table.
	 * @param record
	 * @return the new row id, or -1 on error
	 */
	public final long insert(ContactRecord record) {
		// Stays -1 when the insert throws, which matches the -1 that SQLiteDatabase.insert itself
		// returns on failure.
		long id = -1;
		ContentValues values = new ContentValues();
		values.put("phone_number", record.phoneNumber);
		values.put("contact_request_id", record.contactRequestId);
		values.put("server_cashew_name", record.serverCashewName);
		values.put("cashew_id", record.cashewId);
		values.put("individual_status", record.individualStatus);
		try {
			id = writableDb.insert("table_phone_number", null, values);
		} catch (Exception e) {
			Log.e("DBSettingsMapper", "Error while saving data");
		}	
		return id;
	}
	
	/**
	 * Find for all phone number records given the respective Cashew ID
	 * @param cashewId
	 * @return
	 */
	public final Vector<ContactRecord> findByCashewId(String cashewId) {
		 	// The value is embedded as a quoted literal, and escapeQuotes doubles any single
		 	// quote. For example O'Brien becomes O''Brien.
		 	String qry = "select * from  table_phone_number  where cashew_id  =  '" + escapeQuotes(cashewId) + "'";
		 	return queryPhoneNumbers(qry);
	}

	/**
	 * Update the Phone_number table 
	 * @param record
	 * @return number of rows updated
	 */
	public final int update(ContactRecord record) {
		// Stays 0 when the update throws, so a failure looks the same as no rows changed.
		int id=0;
		 ContentValues values=new ContentValues();
		 values.put("phone_number", record.phoneNumber);
		 values.put("contact_request_id", record.contactRequestId);
		 values.put("server_cashew_name", record.serverCashewName);
		 values.put("cashew_id", record.cashewId);
		 values.put("individual_status", record.individualStatus);
		 try {
			 id =  writableDb.update("table_phone_number", values, "cashew_id = ? AND phone_number = ?",
					 new String[] { record.cashewId, record.phoneNumber });
		 } catch (Exception e) {
		 	Log.e("ContactsMapper", "Error while updating data");
		 }
		return id;
	}	
	
	/**
	 * Get the Contact Request ID corresponding to the Cashew Id
	 * @param cashewId
	 * @return the contact request id, or an empty string if none is found
	 */
	public final String getContactRequestIdByCashewId(String cashewId){
		 Cursor rs = null;
		 // Returned unchanged when no row matches or the query fails, so callers see "" in both
		 // cases.
		 String contactRequestId="";
		 try{
		 String qry = "select contact_request_id from  table_phone_number  where cashew_id  =  '" + escapeQuotes(cashewId) + "'";
		 rs = readableDb.rawQuery(qry, null);
		 // Only the first matching row is read. If several rows share the cashew id, which one is
		 // returned depends on SQLite's row order.
		 if(rs != null && rs.moveToFirst()){
			 contactRequestId =  rs.getString(0);
		 }
		 }catch(Exception e){
	   		 e.printStackTrace();
	   	 }finally{
	   		 if(rs!=null){
	   			 try{
	   			 rs.close();
	   		 }catch(Exception e){
			   		 e.printStackTrace();
			   	 }
	   		 }
	   	 }
		return contactRequestId;
	}
	
	/**
	 * Find the ContactRecords for a given contact request id
	 * @param contactRequestId
	 * @return Vector<ContactRecord>
	 */
	public final Vector<ContactRecord> findByContactRequestId(String contactRequestId) {
		 	String qry = "select * from  table_phone_number  where contact_request_id  =  '" + escapeQuotes(contactRequestId) + "'";
		 	return queryPhoneNumbers(qry);
	}
	
    /**
     * Columns are read by position, assuming the order id, phone_number, contact_request_id,
     * server_cashew_name, cashew_id, individual_status. Changing the table layout breaks this
     * mapping.
     */
    public final Vector<ContactRecord> queryPhoneNumbers(String qry) {
        Vector<ContactRecord> recordVec = null;

		 Cursor rs = null;

		 try{
		 rs = readableDb.rawQuery(qry, null);
		 // Created only after rawQuery succeeds, so a failed query returns null, while a query
		 // with no matches returns an empty vector.
		 recordVec = new Vector<ContactRecord>();
		 if(rs != null && rs.moveToFirst()){
           do{
                ContactRecord record = new ContactRecord();
                record.contactRequestId = rs.getString(2);
                record.individualStatus = rs.getInt(5);
                record.cashewId = rs.getString(4);
                record.phoneNumber = rs.getString(1);
                record.serverCashewName = rs.getString(3);
                recordVec.add(record);
           }while(rs.moveToNext());
		 }

		 }catch(Exception e){
	   		 e.printStackTrace();
	   	 }finally{
	   		 // The cursor is closed on every path, including after an exception.
	   		 if(rs != null){
	   			 try{
	   			 rs.close();
	   		 }catch(Exception e){
			   		 e.printStackTrace();
			   	 }
	   		 }
	   	 }
		return recordVec;
    }

	/**
	 * Find for the respective contact request id for a given phone number
	 * @param phoneNumber
	 * @return the contact request id, or an empty string if none is found
	 */
	public final String getContactRequestIdByPhoneNumber(String phoneNumber){
		 Cursor rs = null;
		 String contactRequestId="";
		 
		 try{
		 // DISTINCT narrows the result to unique request ids, but only the first one is returned
		 // when a number maps to several.
		 String qry = "select DISTINCT contact_request_id from  table_phone_number  where phone_number  =  '" + escapeQuotes(phoneNumber) + "'";
		 rs = readableDb.rawQuery(qry, null);

		 if(rs!=null && rs.moveToFirst()){		 
			 contactRequestId =  rs.getString(0);
		 }
		 }catch(Exception e){
	   		 e.printStackTrace();
	   	 }finally{
	   		 if(rs!=null){
	   			 try{
	   			 rs.close();
	   		 }catch(Exception e){
			   		 e.printStackTrace();
			   	 }
	   		 }
	   	 }
		return contactRequestId;
	}

	// Doubles single quotes so the value stays inside its quoted SQL literal.
	private static String escapeQuotes(String value) {
		// A null value is passed through, and the query then ends up with the literal text 'null'.
		return value == null ? null : value.replace("'", "''");
	}

}
