/*
 * Keeps auto-response entries, each holding a recipient, a message and a time, in the shared app
 * database behind one lazily created instance. insertAutoResponse adds entries, updateAutoResponse
 * rewrites them by recipient, and getAutoResponses reads the whole table back as Token objects.
 */
package net.torrevex.partner.assam.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.Token;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;

public final class AutoResponseMapper extends DatabaseHelper {

	SQLiteDatabase writableDb = null;
	SQLiteDatabase readableDb = null;
	private static AutoResponseMapper instance = null;

	private AutoResponseMapper(Application application) {
		super(application, DatabaseSchema.appName);
		writableDb = getWritableDatabase();
		readableDb = getReadableDatabase();
	}

	/**
	 * If construction throws, null is returned and a later call retries.
	 */
	public static AutoResponseMapper getInstance() {
		if (instance == null) {
			try {
				instance = new AutoResponseMapper(
						CashewnutApplication.application);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	/**
	 * Returns the new row id, or -1 when the insert throws. The schema's temp column is always
	 * filled with a single space.
	 */
	public long insertAutoResponse(String to, long time, String message) {
		long newRowId = -1;
		ContentValues values = new ContentValues();
		values.put("resp_to", to);
		values.put("resp_message", message);
		values.put("resp_time", time);
		values.put(DatabaseSchema.tempColumn, " ");
		try {
			newRowId = writableDb.insert("auto_response", null, values);
		} catch (Exception e) {
			Log.e("DbAutoRespMapper", "Error while saving data");
		}

		return newRowId;

	}

	/**
	 * Matches rows whose resp_to equals key and rewrites all three values. Returns the number of
	 * rows changed, which is 0 if nothing matches or the update throws. It uses a handle fetched
	 * in this method, not the writableDb field.
	 */
	public int updateAutoResponse(String key, long expiresAt, String value) {
		int rowsAffected = 0;
        SQLiteDatabase writeableDb = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("resp_to", key);
		values.put("resp_message", value);
		values.put("resp_time", expiresAt);
		try {
			rowsAffected = writeableDb.update(
					"auto_response", values,
					"resp_to = ?",
					new String[] { String.valueOf(key) });

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Autoresponse table", "Error while updating data");
		}
		return rowsAffected;
	}

	public List<Token> getAutoResponses() {

		List<Token> autoList = new ArrayList<Token>();
		String selectQuery = "SELECT  * FROM  auto_response";

		Cursor cursor = readableDb.rawQuery(selectQuery, null);
		try {

			if (cursor.moveToFirst()) {
				do {
					// Column 0 is skipped; columns 1 to 3 fill recipientId, message and time. An
					// empty table gives an empty list, and a read error returns the entries
					// gathered before it.
					Token responses = new Token();
					responses.recipientId = cursor.getString(1);
					responses.message = cursor.getString(2);
					responses.time = cursor.getLong(3);
					autoList.add(responses);

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return autoList;

	}
}
