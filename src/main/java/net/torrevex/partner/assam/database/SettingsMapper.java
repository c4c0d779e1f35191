/*
 * Saves and loads the app settings in the settings table. One shared instance, built on first use,
 * keeps a writable and a readable handle. insertSettings and updateSettings map the same twelve
 * Settings2 fields to the same columns. updateSettings has no where clause, so it overwrites every
 * row of the table. querySettings returns a cursor over all rows.
 */
package net.torrevex.partner.assam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;

public final class SettingsMapper extends DatabaseHelper {

	/**
	 * Stays null if the constructor throws, in which case getInstance returns null.
	 */
	private static SettingsMapper instance = null;

	SQLiteDatabase writer = null;
	SQLiteDatabase reader = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private SettingsMapper(final Context context) {
		super(context, DatabaseSchema.appName);
		
		writer = getWritableDatabase();
		reader = getReadableDatabase();
	}

	public static SettingsMapper getInstance() {

		if (instance == null) {

			try {
				instance = new SettingsMapper(CashewnutApplication.appContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Returns the id of the new row, or -1 when the insert fails, either through an exception or
	 * through the -1 that SQLiteDatabase.insert returns on error.
	 */
	public long insertSettings(Settings2 settings) {

		final ContentValues values = new ContentValues();

		values.put("settings_priority", settings.priority);
		values.put("settings_restricted", settings.restricted);
		values.put("settings_expiry_minuts", settings.expiryMinutes);
		values.put("settings_expiry_status", settings.expiryStatus);
		values.put("settings_ack", settings.ack);
		values.put("settings_language", settings.language);
		values.put("hibernation_time", settings.hibernationTime);
		values.put("remember_me", settings.rememberMe);
		values.put("play_notification", settings.playNotification);
		values.put("signature", settings.signature);
		values.put("autoresponse_message", settings.autoresponseMessage);
		values.put("autoresponse_status", settings.autoresponseStatus);

		long count = 0;
		try {

			count = writer.insert("settings", null, values);

		} catch (Exception e) {
			Log.e("DBSettingsMapper", "Error while saving data");
			count = -1;
		}
		return count;

	}

	/**
	 * Passing null as the where clause applies these values to every row. Returns the number of
	 * rows changed, or 0 if the update throws.
	 */
	public int updateSettings(Settings2 settings) {
		
		final ContentValues values = new ContentValues();
		
		values.put("settings_priority", settings.priority);
		values.put("settings_restricted", settings.restricted);
		values.put("settings_expiry_minuts", settings.expiryMinutes);
		values.put("settings_expiry_status", settings.expiryStatus);
		values.put("settings_ack", settings.ack);
		values.put("settings_language", settings.language);
		values.put("hibernation_time",
				settings.hibernationTime);
		values.put("remember_me", settings.rememberMe);
		values.put("play_notification", settings.playNotification);
		values.put("signature", settings.signature);
		values.put("autoresponse_message", settings.autoresponseMessage);
		values.put("autoresponse_status", settings.autoresponseStatus);


		int count = 0;
		try {
			count = writer.update("settings", values,
					null, null);
		}

		catch (Exception e) {
			Log.e("SettingsMapper", "Error while updating data");
		}
		return count;

	}
	

	/**
	 * Returns an open cursor over every settings row, or null if the query throws; the caller must
	 * close it.
	 */
	public Cursor querySettings() {

		Cursor c = null;
		String query = "SELECT  * FROM  settings";
		try {
			c = reader.rawQuery(query, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return c;

	}

}
