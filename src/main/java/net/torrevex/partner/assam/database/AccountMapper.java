/*
 * Saves and loads account records in the app's shared SQLite database through one lazily created
 * instance. The constructor opens a writable and a readable handle once, and insertAccount and
 * getAccount reuse those handles on every call.
 */
package net.torrevex.partner.assam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;

public final class AccountMapper extends DatabaseHelper {
	public SQLiteDatabase writableDb = null;
	private SQLiteDatabase readableDb = null;
	private static AccountMapper instance = null;

	private AccountMapper(Context context) {
		super(context, DatabaseSchema.appName);
		writableDb = getWritableDatabase();
		readableDb = getReadableDatabase();
	}

	/**
	 * On the first call this builds the instance from the application context. If construction
	 * throws, the error is printed and null is returned, and the next call tries again.
	 */
	public static AccountMapper getInstance() {
		if (instance == null) {
			try {
				instance = new AccountMapper(CashewnutApplication.appContext);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		return instance;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails. cashewnutId is stored in lower case;
	 * toLowerCase runs before the try, so cashewnutId must not be null.
	 */
	public long insertAccount(Record record) {
		long newRowId = -1;
		ContentValues values = new ContentValues();
		values.put("cashewnut_id",
				record.cashewnutId.toLowerCase());
		values.put("creation_date",
				record.creationDate);
		values.put("status", record.status);
		values.put("start_msg_id", record.startMsgId);
		values.put("last_msg_id", record.lastMsgId);

		try {
			newRowId = writableDb
					.insert("accounts", null, values);
		} catch (Exception e) {
			Log.e("DBAccountsMapper", "Error while saving data");
		}
		return newRowId;

	}

	public Record getAccount() {

		String selectQuery = "SELECT  * FROM  accounts";
		Cursor cursor = readableDb.rawQuery(selectQuery, null);
		Record record = new Record();
		try {

			// Every row overwrites the same Record, so with several account rows the last one read
			// wins. An empty table returns a Record whose fields were never set. Columns are read
			// by position 0 to 4.
			if (cursor.moveToFirst()) {
				do {
					record.cashewnutId = cursor.getString(0);
					record.creationDate = cursor.getString(1);
					record.status = cursor.getString(2);
					record.startMsgId = cursor.getLong(3);
					record.lastMsgId = cursor.getLong(4);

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

		return record;

	}

}
